/*
 * Collects an iqama number on the screen that follows mobile login and sends it with the mobile
 * number to the backend's update action. On a success code it saves name, iqama number and mobile
 * as a local credentials row and opens the main screen. The mobile number and name arrive as
 * intent extras. The button handler checks connectivity and input before check_iqamanum issues a
 * Volley GET, whose callbacks run back on this activity and hide the progress shown before the
 * request. Back navigation returns to the login screen.
 */
package com.quadero.ctv.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quadero.ctv.R;
import com.quadero.ctv.Support.CommonFunction;
import com.quadero.ctv.Support.DataBase;
import com.quadero.ctv.Support.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IqamaActivity extends AppCompatActivity {


    private EditText et_iqama;
    private Button btn_proceed;
    /**
     * str_result holds the last parsed response code and, being static, is shared by every
     * instance of this class.
     */
    public static String str_result = "", str_message = "", response = "";
    /**
     * str_mob and str_name come from the launching intent; str_mob_number and str_iqamano are
     * copies captured by check_iqamanum so the response handler and getParams read the values of
     * the latest request.
     */
    String str_iqama, str_iqamano, check_code, str_mob, str_mob_number, str_name;
    CommonFunction cf;
    DataBase db;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iqama);
        db = new DataBase(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Bundle b = getIntent().getExtras();
        // When no extras are present, str_mob and str_name stay null for the rest of the screen's
        // life.
        if (b != null) {
            str_mob = b.getString("mob_num");
            str_name = b.getString("name");
            System.out.println("IqamaActivity Values==> mob " + str_mob + " " + "" + str_name);
        }

        et_iqama = (EditText) findViewById(R.id.et_iqamanumber);

        btn_proceed = (Button) findViewById(R.id.btn_proceed);
        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    str_iqama = et_iqama.getText().toString().trim();
                    // Connectivity is checked before the input, so an offline user sees the
                    // no-internet message even when the field is empty.
                    if (CommonFunction.isInternetOn()) {
                        if (str_iqama.trim().equals("")) {
                            showSnackbar(getString(R.string.enter_code));

                        } else if (str_iqama.length() >= 6 && str_iqama.length() <= 12) {
                                // Reached only for 6 to 12 characters after trimming: "12345"
                                // shows the validation message, while "1234567" is sent.
                                check_iqamanum(str_mob, str_iqama);
                        } else {
                            showSnackbar(getResources().getString(R.string.iqama_validation));
                        }
                    } else {
                        showSnackbar(getString(R.string.no_internet));
                    }
                } catch (Exception e) {
                    System.out.println("showing subview error=" + e.getMessage());

                }
            }
        });

    }

    /*Sends the iqama number for the mobile number and stores the credentials locally*/
    public void check_iqamanum(final String mob_number, final String iqama_code) {
        // The arguments are kept in fields because the anonymous getParams override reads fields,
        // not these parameters.
        this.str_mob_number = mob_number;
        this.str_iqamano = iqama_code;
        CommonFunction.showProgress(IqamaActivity.this);
        // Both values are URL-encoded into the query string, so a "+" in the mobile number is sent
        // as %2B instead of being read as a space.
        String API = "http://backend.example/APPS/android/security/prod/api/api.php?action=update_iqumano" + "&mobile_num=" + Uri.encode(mob_number) + "&iqumano=" + Uri.encode(iqama_code);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, API,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            System.out.println("check_codenum_volleyresponse" + response);
                            str_result = jsonObject.getString("code");
                            // The code field is read as a string and parsed as an int; a
                            // non-numeric code raises NumberFormatException, caught below, and any
                            // number other than 0 or 1 leaves the progress indicator up with no
                            // message.
                            if (Integer.parseInt(str_result) == 0) {
                                CommonFunction.hideProgress(IqamaActivity.this);
                                System.out.println("otpverify failure");
                                showSnackbar(getString(R.string.somthing_wrong));

                            } else if (Integer.parseInt(str_result) == 1) {
                                System.out.println("otpverify success");
                                try {
                                    // CreateTable(2) runs before the insert so the credentials
                                    // table is there to receive the row; the status column is
                                    // written as the literal '1'.
                                    db.CreateTable(2);
                                    // The three values are bound as parameters in the order name,
                                    // iqama, mob to match the column list.
                                    db.traffic.execSQL("INSERT INTO firstview_Credentials(name, iqama, mob, status)" +
                                            "VALUES (?,?,?,'1')", new Object[]{str_name, str_iqamano, str_mob_number});

                                    System.out.println("inserted into db from iqamaActivity " + str_name + " " + str_iqamano + " " + str_mob_number + " ");
                                    CommonFunction.hideProgress(IqamaActivity.this);
                                    Intent ii = new Intent(IqamaActivity.this,
                                            MainActivity.class);
                                    startActivity(ii);
                                    // Finishing removes this screen from the back stack, so back
                                    // from the main screen does not return here.
                                    finish();
                                } catch (Exception e) {
                                    System.out.println("db error" + e.getMessage());
                                }

                            }
                            Thread.sleep(1000);
                        } catch (JSONException | NumberFormatException e) {
                            CommonFunction.hideProgress(IqamaActivity.this);
                            System.out.println("error_msg" + e.getMessage());
                        } catch (InterruptedException e) {
                            CommonFunction.hideProgress(IqamaActivity.this);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Progress is hidden before the error type is inspected, so it disappears
                        // even for error types that show no message.
                        CommonFunction.hideProgress(IqamaActivity.this);
                        error.printStackTrace();
                        System.out.println("verify_mobile_volley error response" + error.toString());
                        // No-connection and generic network errors show the no-internet text;
                        // timeout, server and auth failures show the generic error; other
                        // VolleyError types show nothing.
                        if (error instanceof NoConnectionError) {
                            System.out.println("NoConnectionError");
                            showSnackbar(getString(R.string.no_internet));
                        } else if (error instanceof TimeoutError) {
                            System.out.println("TimeoutError");
                            showSnackbar(getString(R.string.somthing_wrong));
                        } else if (error instanceof ServerError) {
                            System.out.println("ServerError");
                            showSnackbar(getString(R.string.somthing_wrong));
                        } else if (error instanceof AuthFailureError) {
                            System.out.println("AuthFailureError");
                            showSnackbar(getString(R.string.somthing_wrong));
                        } else if (error instanceof NetworkError) {
                            System.out.println("NetworkError");
                            showSnackbar(getString(R.string.no_internet));
                        }

                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("mobile_num", str_mob_number);
                params.put("iqumano", str_iqamano);
                System.out.println("check code number input value" + check_code + " " + str_iqamano);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // 5000 ms initial timeout, one retry, backoff multiplier 1: Volley adds timeout ×
        // multiplier before the retry, so the retry waits 10000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        VolleySingleton.getInstance(IqamaActivity.this).addToRequestQueue(stringRequest);


    }

    private void showSnackbar(String text){
        // The root view is looked up by id on each call; if it is absent the message is dropped
        // rather than throwing.
        View container = findViewById(R.id.activity_iqama);
        if (container != null) {
            Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
        }
    }


    @Override
    public void onBackPressed() {

        // Below API level 16 the back press is consumed and nothing happens; from 16 on it reopens
        // login and closes this screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivity(new Intent(IqamaActivity.this, LoginActivity.class));
            finish();
        }
    }
}

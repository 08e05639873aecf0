/*
 * Checks a one-time code for the phone number passed in the launching intent, then sends the user
 * on. The code is either typed in and submitted with the proceed button, or filled in from an
 * incoming SMS by SmsVerifyCatcher. The catcher is started and stopped with onStart/onStop and
 * receives permission results. Both paths call verify_mobile_code, and msg_id blocks manual
 * submission while an SMS-triggered request is pending. On success, the user goes to IqamaActivity
 * when no usable iqama number is known. Otherwise the credentials are stored in the local database
 * and MainActivity opens.
 */
package com.quadero.ctv.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quadero.ctv.R;
import com.quadero.ctv.Support.CommonFunction;
import com.quadero.ctv.Support.DataBase;
import com.quadero.ctv.Support.VolleySingleton;
import com.stfalcon.smsverifycatcher.OnSmsCatchListener;
import com.stfalcon.smsverifycatcher.SmsVerifyCatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPVerifyActivity extends AppCompatActivity {

    /**
     * Latest mobile number and code, held in fields so that the anonymous getParams override can
     * read them after verify_mobile_code has returned.
     */
    String otpnumber, ver_code, ver_mobile;

    private EditText et_otp;
    private Button btn_proceed;
    DataBase db;
    String str_iqamano, str_name, str_mob, check_code;
    /**
     * These fields are public static, so the last result and the server's iqama value outlive this
     * activity instance and can be read from any class.
     */
    public static String response = "", str_message = "", str_result = "", iqama_in_otp = "";
    /**
     * 0 means idle or manual entry, and 1 means an SMS-triggered request is under way. Both the
     * response listener and the error listener reset it to 0.
     */
    int msg_id = 0;

    Button proceed;

    SmsVerifyCatcher smsVerifyCatcher;
    CommonFunction cf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otpverify);
        cf = new CommonFunction(OTPVerifyActivity.this);
        db = new DataBase(this);
        // The keyboard stays hidden when the screen opens and appears only once the user taps the
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Extras may be absent, in which case str_iqamano, str_mob and str_name stay null.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            str_iqamano = b.getString("iqamano");
            str_mob = b.getString("mob_num");
            str_name = b.getString("name");
            System.out.println("OTPVerifyActivity Values==>" + str_iqamano + " mob " + str_mob);
        }
        et_otp = (EditText) findViewById(R.id.et_otp);

        proceed = findViewById(R.id.btn_proceed);

        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otpnumber = et_otp.getText().toString();

                if (otpnumber.equals("")) {
                    showSnackbar(getString(R.string.enter_otp));
                } else {
                    if (CommonFunction.isInternetOn()) {
                        // A manual tap sends only while msg_id is 0, so taps made during an
                        // SMS-triggered request (msg_id 1) are ignored until that request
                        // finishes.
                        if (msg_id == 0) {
                            verify_mobile_code(str_mob, otpnumber);
                        }
                    } else {
                        showSnackbar(getString(R.string.no_internet));
                    }
                }
            }
        });

        smsVerifyCatcher = new SmsVerifyCatcher(this, new OnSmsCatchListener<String>() {
            @Override
            public void onSmsCatch(String message) {
                // parseCode returns the last standalone four-digit number in the SMS, or an empty
                // string. An empty result falls through to the enter-OTP message below.
                String code = parseCode(message);//Parse verification code
                et_otp.setText(code);
                //then you can send verification code to server
                System.out.println("Profile Activity text autoset");
                otpnumber = et_otp.getText().toString();
                // Set before sending, so manual taps stay blocked until one of the listeners
                // resets it to 0.
                msg_id = 1;
                if (otpnumber.equals("")) {
                    showSnackbar(getString(R.string.enter_otp));
                } else {
                    if (CommonFunction.isInternetOn()) {
                        if (msg_id == 1) {
                            verify_mobile_code(str_mob, otpnumber);
                        }
                    } else {
                        showSnackbar(getString(R.string.no_internet));
                    }
                }
            }
        });
    }

    /**
     * The pattern \b\d{4}\b matches exactly four digits bounded on both sides by non-word
     * characters. The loop overwrites code on each match, so the last match wins: "Code 1234 ref
     * 5678" returns 5678. A six-digit run such as 123456 matches nothing and yields "".
     */
    private String parseCode(String message) {
        Pattern p = Pattern.compile("\\b\\d{4}\\b");
        Matcher m = p.matcher(message);
        String code = "";
        while (m.find()) {
            code = m.group(0);
        }
        return code;
    }

    /**
     * The catcher follows the visible lifecycle: it is started here and stopped in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        smsVerifyCatcher.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        smsVerifyCatcher.onStop();
    }

    /**
     * Forwards the results so SmsVerifyCatcher can act on the permission request it makes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        smsVerifyCatcher.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Sends the mobile number and code as URL-encoded query parameters and handles the JSON reply.
     * Only code "1" counts as success, and every other value shows the generic error. The iqumano
     * field is read before code is checked, so a reply without it ends in the JSONException
     * branch, even when code is "0".
     */
    public void verify_mobile_code(String mobilenumber, String otpnumber) {

        ver_mobile = mobilenumber;
        ver_code = otpnumber;
        CommonFunction.showProgress(OTPVerifyActivity.this);
        String API = "https://appvendor.example/apps/android/security/prod/api/api.php?action=verify_sms&mobile_num="
                + Uri.encode(mobilenumber) + "&code=" + Uri.encode(otpnumber);
        final StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, API, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                msg_id = 0;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    System.out.println("otpverify_volleyresponse" + response);
                    str_result = jsonObject.getString("code");
                    iqama_in_otp = jsonObject.getString("iqumano");
                    System.out.println("Get Values :" + str_result + "," + iqama_in_otp);

                    if (str_result.equals("0")) {
                        CommonFunction.hideProgress(OTPVerifyActivity.this);
                        System.out.println("otpverify failure");
                        showSnackbar(getString(R.string.somthing_wrong));
                    } else if (str_result.equals("1")) {
                        System.out.println("otpverify success");

                        try {
                            showSnackbar("Verified successfully");
                            CommonFunction.hideProgress(OTPVerifyActivity.this);
                            // Goes to IqamaActivity when either number is missing, empty or "Not
                            // Updated": the one from the intent, or the one from the server, which
                            // may also be the literal "null". Only when both are usable does the
                            // else branch write locally.
                            if (str_iqamano == null || str_iqamano.equals("") || str_iqamano.equals("Not Updated") || iqama_in_otp.equals("") || iqama_in_otp.equals("null") || iqama_in_otp.equals("Not Updated")) {

                                Intent in = new Intent(OTPVerifyActivity.this, IqamaActivity.class);
                                in.putExtra("mob_num", str_mob);
                                in.putExtra("name", str_name);
                                startActivity(in);
                                finish();
                            } else {
                                // CreateTable(2) is called before the insert into
                                // firstview_Credentials through the static DataBase.traffic
                                // handle. The row stores the server's iqama rather than the
                                // intent's, with status fixed at '1'. The values are passed as
                                // bind arguments, so quotes in a name cannot change the SQL.
                                db.CreateTable(2);
                                DataBase.traffic.execSQL("INSERT INTO firstview_Credentials(name, iqama, mob, status)VALUES " +
                                        "(?,?,?,'1')", new Object[]{str_name, iqama_in_otp, str_mob});

                                System.out.println("inserted into db from otp " + str_name + " " + iqama_in_otp + " " + str_mob + " ");

                                startActivity(new Intent(OTPVerifyActivity.this, MainActivity.class));
                                finish();
                            }

                        } catch (Exception e) {
                            // Any exception from the database write or the navigation is reported
                            // as a generic error, and the user stays on this screen.
                            CommonFunction.hideProgress(OTPVerifyActivity.this);
                            System.out.println("verify mob eror " + e.getMessage());
                            showSnackbar(getString(R.string.somthing_wrong));
                        }
                    } else if (str_result.equals("null")) {
                        CommonFunction.hideProgress(OTPVerifyActivity.this);
                        showSnackbar(getString(R.string.somthing_wrong));
                    } else {
                        System.out.println("message" + str_message);
                        CommonFunction.hideProgress(OTPVerifyActivity.this);
                        showSnackbar(getString(R.string.somthing_wrong));
                    }
                } catch (JSONException e) {
                    CommonFunction.hideProgress(OTPVerifyActivity.this);
                    e.printStackTrace();
                    System.out.println("otpverify catch error_msg" + e.getMessage());
                    showSnackbar(getString(R.string.somthing_wrong));
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reset so that manual taps work again after a failed SMS-triggered attempt.
                msg_id = 0;
                CommonFunction.hideProgress(OTPVerifyActivity.this);
                System.out.println("otpverify_volley error response" + error.toString());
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
            // Volley does not use getParams for a GET request, so the server receives these values
            // only through the URL already built.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("mobile_num", ver_mobile);
                params.put("code", ver_code);
                System.out.println("verifycode input value" + ver_mobile);
                return params;
            }
        };
        // The first attempt times out after 5 seconds, with one retry whose timeout grows to 10
        // seconds under the 1.0 backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));

        VolleySingleton.getInstance(OTPVerifyActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * If the activity_otp view is not found, the message is dropped.
     */
    private void showSnackbar(String text) {
        View container = findViewById(R.id.activity_otp);
        if (container != null) {
            Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Back goes to LoginActivity on API 16 and above. On older versions super is not called, so
     * the press has no effect.
     */
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivity(new Intent(OTPVerifyActivity.this, LoginActivity.class));
            finish();
        }
    }

}

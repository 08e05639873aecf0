/*
 * Collects a mobile number and name, confirms them with the backend login action, then asks the
 * backend for a verification code, texts it to the phone and opens the OTP screen. Control flows
 * from the button handler to check_phNumber, then to send_sms_code once per returned record, then
 * to OTPVerifyActivity. The mobile number, name and returned record values travel between these
 * steps in instance fields that the Volley callbacks read. str_mob, built in the handler, is
 * reused later as the SMS destination, so the handler has to run before send_sms_code. Back closes
 * the whole task.
 */
package com.quadero.ctv.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.quadero.ctv.Support.VerificationSms;
import com.quadero.ctv.Support.VolleySingleton;
import com.hbb20.CountryCodePicker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText et_mob,et_name;
    private Button btn_proceed;
    /**
     * Static, so the values are shared by all instances; str_message carries the server message
     * from one send_sms_code response to a later one.
     */
    public static String str_result = "", str_message = "", response = "";
    /**
     * check_mob and send_mob are per-request copies for getParams; str_iqumano and str_mobile_num
     * come from the login response; str_mob is the full number the SMS is texted to.
     */
    String str_name, str_mobile_num, encodedsms, check_mob, send_mob, sms_text, str_iqumano,string_name, str_mob,
            mobilenum,mobilecode;
    CountryCodePicker ccp;
    CommonFunction cf;
    DataBase db;
    ProgressDialog progressDialog;
    SharedPreferences sharedPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        db = new DataBase(this);
        // The instance is needed for isInternetOn here and for the API path constants read in
        // send_sms_code.
        cf=new CommonFunction(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        et_mob = (EditText) findViewById(R.id.et_mob);
        et_name = (EditText) findViewById(R.id.et_name);
        btn_proceed = (Button) findViewById(R.id.btn_proceed);
        ccp = (CountryCodePicker) findViewById(R.id.ccp);

        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    mobilenum = et_mob.getText().toString().trim();
                    string_name = et_name.getText().toString().trim();
                    // The picker returns the dialing code with a leading "+", which is stripped
                    // after concatenation below.
                    mobilecode = ccp.getSelectedCountryCodeWithPlus();
                    // Only one leading zero is removed: with picker "+44" and input "0712345",
                    // mobilenum becomes "712345", str_mob becomes "+44712345" and then "44712345".
                    if(mobilenum.startsWith("0"))
                    {
                        mobilenum=mobilenum.substring(1);
                        System.out.println("mobile number="+mobilenum);
                    }
                    if (cf.isInternetOn()) {
                        // Empty number is reported before an empty name, so only the first missing
                        // field is named.
                        if (mobilenum.trim().equals("")) {

                            showSnackbar(getString(R.string.enter_mob));

                        }
                        else if (string_name.trim().equals("")) {

                           showSnackbar(getString(R.string.enter_name));

                       }
                        else if (mobilenum.length() >= 5 && mobilenum.length() <= 12) {

                            // country code without the leading "+"
                            str_mob = mobilecode+mobilenum;
                               str_mob=str_mob.substring(1);
                                System.out.println("mobile number"+str_mob);
                                // The 5 to 12 length range applies to the number after the leading
                                // zero is removed, so a zero followed by 12 digits still passes.
                                check_phNumber(str_mob,string_name);
                        }
                        else {
                            showSnackbar(getString(R.string.verify_mob));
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

    /*To check if mobile number is registered or not*/
    public void check_phNumber(final String mob,final String name) {
        System.out.println("check");
        // Stored in fields because getParams reads check_mob and str_name rather than the method
        // parameters.
        this.check_mob = mob;
        this.str_name=name;
        CommonFunction.showProgress(LoginActivity.this);
        // Number and name are URL-encoded into the query string, so spaces in the name and a "+"
        // in the number arrive unchanged.
        String API = "http://backend.example/APPS/android/security/prod/api/api.php?action=login" + "&mobile_num=" + Uri.encode(mob)+"&name="+Uri.encode(name);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, API,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            System.out.println("check_codenum_volleyresponse" + response);
                            // A response lacking the "product" array throws JSONException and only
                            // hides the progress, with no message.
                            JSONArray obj = jsonObject.getJSONArray("product");
                            System.out.println("products" + obj);
                            CommonFunction.hideProgress(LoginActivity.this);
                            // Each returned record starts its own send_sms_code request and
                            // overwrites str_iqumano and str_mobile_num, so after the loop those
                            // fields hold the last record's values.
                            for (int i = 0; i < obj.length(); i++) {
                                JSONObject jsonObject1 = obj.getJSONObject(i);
                                str_iqumano = jsonObject1.getString("iqumano");
                                str_mobile_num = jsonObject1.getString("mobile_num");
                                send_sms_code(str_mobile_num);
                            }
                            // An empty array means no SMS is requested and the generic error is
                            // shown instead.
                            if (obj.length() == 0) {
                                showSnackbar(getString(R.string.somthing_wrong));
                            }
                            Thread.sleep(1000);
                        } catch (JSONException e) {
                            CommonFunction.hideProgress(LoginActivity.this);
                            System.out.println("error_msg" + e.getMessage());
                        } catch (InterruptedException e) {
                            CommonFunction.hideProgress(LoginActivity.this);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CommonFunction.hideProgress(LoginActivity.this);
                        error.printStackTrace();
                        System.out.println("verify_mobile_volley error response" + error.toString());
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
                params.put("mobile_num", check_mob);
                params.put("name", str_name);
                System.out.println("check code number input value" + check_mob);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // One retry after a 5000 ms timeout; with multiplier 1 the retry waits 10000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        VolleySingleton.getInstance(LoginActivity.this).addToRequestQueue(stringRequest);

    }


    /*To send sms for verificationcode*/
    public void send_sms_code(final String mobilenumber) {
        // Kept in a field because getParams reads send_mob to build the POST form body.
        this.send_mob = mobilenumber;
        CommonFunction.showProgress(LoginActivity.this);
        // The endpoint is built from the path constants on CommonFunction, unlike the login call,
        // which uses a fixed query URL.
        String API = cf.Api_Path + cf.CREATE_SMS_CODE;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, API,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject jsonObject = new JSONObject(response);
                            System.out.println("verify_mobile_volleyresponse" + response);
                            // The "product" array is read before "success", so a response without
                            // it goes to the JSONException handler even when success is "0".
                            JSONArray obj = jsonObject.getJSONArray("product");
                            System.out.println("productArray" + obj);
                            str_result = jsonObject.getString("success");
                            // success is compared as a string: "0" only stores the server message
                            // without showing it, "1" proceeds, the literal "null" shows the
                            // generic error, and anything else shows str_message.
                            if (str_result.equals("0")) {
                                CommonFunction.hideProgress(LoginActivity.this);
                                System.out.println("verify_mobile failure");
                                str_message = jsonObject.getString("message");
                            } else if (str_result.equals("1")) {

                                System.out.println("verify_mobile success");
                                CommonFunction.hideProgress(LoginActivity.this);
                                // Only the last entry's "result" survives the loop and becomes the
                                // code placed in the SMS text.
                                for (int i = 0; i < obj.length(); i++) {
                                    JSONObject jsonObject1 = obj.getJSONObject(i);
                                    encodedsms = jsonObject1.getString("result");

                                }
                                sms_text = "Dear Customer, Verification Code " + encodedsms + " to register your account.";
                                // The SMS goes to str_mob, the country code plus number built in
                                // the click handler, not to the mobile number returned by the
                                // server.
                                new VerificationSms(LoginActivity.this).sendVerificationSmsNew(str_mob, sms_text);

                                // The OTP screen receives the iqama and mobile number from the
                                // login response and the name typed on this screen; finishing
                                // removes login from the back stack.
                                Intent in = new Intent(LoginActivity.this, OTPVerifyActivity.class);
                                in.putExtra("iqamano",str_iqumano);
                                in.putExtra("mob_num",str_mobile_num);
                                in.putExtra("name",string_name);
                                startActivity(in);
                                finish();

                            } else if (str_result.equals("null")) {
                                showSnackbar(getString(R.string.somthing_wrong));
                                CommonFunction.hideProgress(LoginActivity.this);
                            } else {
                                CommonFunction.hideProgress(LoginActivity.this);
                                // str_message here may be left over from an earlier "0" response,
                                // or still empty if none arrived.
                                System.out.println("message"+str_message);
                                showSnackbar(str_message);
                            }

                        } catch (JSONException e) {

                            CommonFunction.hideProgress(LoginActivity.this);
                            e.printStackTrace();
                            System.out.println("verify_mobile catch error_msg" + e.getMessage());
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Progress is hidden first; no-connection and network errors show
                        // no-internet, timeout, server and auth errors show the generic message,
                        // other types show nothing.
                        CommonFunction.hideProgress(LoginActivity.this);
                        System.out.println("verify_mobile_volley error response" + error.toString());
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
                // POST parameters go as a form body under the key "mobileno", which is the number
                // returned by the login call.
                params.put("mobileno", send_mob);
                System.out.println("verify mobile number input value" + send_mob);

                return params;
            }


        };
        // Same timing as the login request: 5000 ms, one retry at 10000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        VolleySingleton.getInstance(LoginActivity.this).addToRequestQueue(stringRequest);

    }


    private void showSnackbar(String text){
        // Looks up the root view on each call and skips the message if it is not found.
        View container = findViewById(R.id.activity_login);
        if (container != null) {
            Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {

        // finishAffinity closes this activity and every activity below it in the same task; below
        // API level 16 back does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            finishAffinity();
        }
    }
}

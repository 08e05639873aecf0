/*
 * Sends a text message to a phone number in two HTTP steps on a background task. It first posts
 * the text to the backend's encoding endpoint, then puts the encoded result and the number into an
 * SMS gateway URL. sendVerificationSmsNew starts the task only when both arguments are non-null.
 * The gateway's reply is stored in the static responsef and passed to onPostExecute, which shows a
 * toast for the reply codes it knows and then hides the shared CommonFunction progress dialog.
 * Constructing an instance also constructs a CommonFunction, which replaces its static Context and
 * database.
 */
package com.quadero.ctv.Support;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class VerificationSms {

    String sms_text;
    String mob;
    String response="";
    String st_result;
    String encodedMsg = "";
    public static CommonFunction cf;
    /**
     * Static, so all instances share it; each task resets it to empty first, so it stays empty
     * when the encoding step does not report success.
     */
    public static String responsef = "";
    Context con;

    public VerificationSms(Context c)
    {
        con = c ;
        cf = new CommonFunction(con);
    }
    public void sendVerificationSmsNew(String code_mobnum, String sms_text)
    {
        mob = code_mobnum;
        this.sms_text = sms_text;
        // If either argument is null no task starts, so a progress dialog the caller already
        // showed is not hidden here.
        if((sms_text != null)   &&   code_mobnum != null)
        {
            // A new task is made for each call, since an AsyncTask instance can be executed only
            // once.
            smstask st = new smstask();
            st.execute(code_mobnum, sms_text);
        }
    }
    class smstask extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... params) {
            //params[0] = mobile number  params[1] = text to encode
            responsef = "";
            try {
                HttpClient httpclient = new DefaultHttpClient();
                // The text is posted as the form field input, and the reply must be a JSON object
                // with a string field success, or parsing throws.
                HttpPost httppost = new HttpPost(CommonFunction.Api_Path + CommonFunction.Api_encodesms);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("input", params[1]));
                System.out.println("verifysms input value"+params[0] + " " + params[1]);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                ResponseHandler <String> responseHandler = new BasicResponseHandler();
                response  = httpclient.execute(httppost,  responseHandler);
                System.out.println("verifysms response"+response);
                JSONObject json = new JSONObject(response);
                st_result = json.getString("success");
                // Any value other than "1" skips the gateway call, and the task returns the empty
                // responsef, which matches no case in onPostExecute.
                if(st_result.equals("1"))
                {
                    JSONArray productObj = json.getJSONArray("product");
                    // When product holds several entries only the last result is kept; with none,
                    // encodedMsg keeps its earlier value on this instance.
                    for (int i = 0; i < productObj.length(); i++) {
                        JSONObject objects = productObj.getJSONObject(i);
                        // Storing each json item in variable
                        encodedMsg = objects.getString("result");
                    }

                    HttpClient httpClient = new DefaultHttpClient();
                    String getAddr;
                    // Strips one leading zero, for example "0123" becomes "123".
                    if(params[0].startsWith("0")){
                        params[0] = params[0].substring(1);
                    }
                    // The number is URL-encoded, but encodedMsg goes into the query string exactly
                    // as the encoding endpoint returned it; the request carries no body.
                    getAddr=cf.php_SMS+"?mobile=YOUR_SMS_ACCOUNT&password=YOUR_SMS_PASSWORD&numbers="+Uri.encode(params[0])+"&sender=APPSMS%20&msg="+encodedMsg+"&dateSend=mm:dd:yyyy&timeSend=0&msgId=0&applicationType=24";
                    HttpPost httpPost = new HttpPost(getAddr);
                    // Logs the same request with the password parameter masked and the number not
                    // encoded.
                    System.out.println(cf.php_SMS+"?mobile=YOUR_SMS_ACCOUNT&password=****&numbers="+params[0]+"&sender=APPSMS%20&msg="+encodedMsg+"&dateSend=mm:dd:yyyy&timeSend=0&msgId=0&applicationType=24");
                    ResponseHandler<String> resHandler = new BasicResponseHandler();
                    responsef  = httpClient.execute(httpPost,  resHandler);
                    System.out.println("verifysms==newoutputt="+ responsef);
                }



                // Holds the result back four seconds before onPostExecute runs; this is reached
                // only when no exception was thrown.
                Thread.sleep(4000);
            } catch (Exception e) {
                System.out.println("catch verifysms error"+e.getMessage());
                // Any failure in either request or in JSON parsing returns null, which skips both
                // toasts but still hides the progress dialog.
                return null;
            }
            return responsef;
        }
        @Override
        protected void onPostExecute(String result)
        {
            //check response
            if (result != null) {
                // These reply codes give the invalid-number toast and "1" gives the success toast;
                // any other reply, the empty string included, shows nothing.
                if(result.equals("-2")
                        || result.equals("-1")
                        || result.equals("2")
                        || result.equals("3")
                        || result.equals("4")
                        || result.equals("5")
                        || result.equals("6")
                        || result.equals("13")
                        || result.equals("14")
                        || result.equals("15")
                        || result.equals("16")
                        || result.equals("17")) {
                    Toast.makeText(con, " Invalid number Message not sent", Toast.LENGTH_SHORT).show();

                } else if (result.equals("1")) {
                    Toast.makeText(con, "Message sent successfully", Toast.LENGTH_SHORT).show();

                }
            }
            // Runs for every result, null included, so a dialog shown through
            // CommonFunction.showProgress before sending closes when the task ends.
            CommonFunction.hideProgress(con);
        }
    }

}

/*
 * Shows a photo and its date-time passed in by the launching screen, then posts them with a
 * caption, the stored iqama number and the last GPS fix as a Volley form request. The image bytes,
 * date-time and caption sit in a CommonFunction instance shared by onCreate, the click handler and
 * getParams. getParams runs only when Volley builds the request body, so every value it reads must
 * be set before upload_image queues the request. A response code of 1 opens Violationtypes; any
 * other outcome shows a snackbar. The progress indicator shown at the start is hidden in both
 * listeners.
 */
package com.quadero.ctv.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.quadero.ctv.Support.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the chosen photo with its date and time, takes a caption and uploads them with the stored
 * iqama and the location; the id the server gives the upload goes on to Violationtypes.
 */
public class ImageUploadActivity extends AppCompatActivity {

    private ImageView iv_image;
    private TextView tv_datetime;
    private EditText et_caption;
    private Button btn_upload;
    /**
     * Carries the image bytes, date-time and caption from the intent and the button click to
     * getParams.
     */
    CommonFunction cf;
    /**
     * Sent as the "address" field; stays empty when no location is found.
     */
    String str_location = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_upload);
        cf = new CommonFunction(ImageUploadActivity.this);

        iv_image = (ImageView) findViewById(R.id.iv_image);
        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        et_caption = (EditText) findViewById(R.id.et_caption);
        btn_upload = (Button) findViewById(R.id.btn_upload);

        // Without extras, the image and date-time keep whatever the new CommonFunction holds, and
        // the image view is left blank when no bytes are present.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            cf.intentimage = b.getByteArray("image");
            cf.intentdatetime = b.getString("datetime");
            System.out.println("ImageUploadActivity Values==> datetime " + cf.intentdatetime);
        }
        if (cf.intentimage != null) {
            iv_image.setImageBitmap(BitmapFactory.decodeByteArray(cf.intentimage, 0, cf.intentimage.length));
        }
        tv_datetime.setText(cf.intentdatetime);

        btn_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caption is trimmed but never checked, so an empty caption is still uploaded.
                cf.caption = et_caption.getText().toString().trim();
                if (CommonFunction.isInternetOn()) {
                    CommonFunction.getInfo();
                    // Read before upload_image so that getParams finds the location already set
                    // when the request body is built.
                    str_location = lastLocation();
                    upload_image();
                } else {
                    showSnackbar(getString(R.string.no_internet));
                }
            }
        });
    }

    /*The last known location as "latitude,longitude", when the location providers are on*/
    private String lastLocation() {
        // When GPS is off, no location lookup is attempted and the address is sent empty.
        if (!CommonFunction.isGpsOn()) {
            return "";
        }
        try {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only the cached GPS fix is used, so this returns null when the provider has none.
            // For example, latitude 24.5 and longitude 46.25 become "24.5,46.25".
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                return location.getLatitude() + "," + location.getLongitude();
            }
        } catch (SecurityException e) {
            System.out.println("location error" + e.getMessage());
        }
        return "";
    }

    public void upload_image() {
        CommonFunction.showProgress(ImageUploadActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, CommonFunction.sendimage,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            System.out.println("image_upload_volleyresponse" + response);
                            String str_result = jsonObject.getString("code");
                            CommonFunction.hideProgress(ImageUploadActivity.this);
                            // The code is compared as a number, so "1" and "01" both count as
                            // success.
                            if (Integer.parseInt(str_result) == 1) {
                                System.out.println("image upload success");
                                Intent in = new Intent(ImageUploadActivity.this, Violationtypes.class);
                                // The userid returned by the server is passed on as the next
                                // screen's extra.
                                in.putExtra("userid", jsonObject.getString("userid"));
                                startActivity(in);
                            } else {
                                System.out.println("image upload failure");
                                showSnackbar(getString(R.string.somthing_wrong));
                            }
                        } catch (JSONException e) {
                            CommonFunction.hideProgress(ImageUploadActivity.this);
                            System.out.println("image upload catch error_msg" + e.getMessage());
                            showSnackbar(getString(R.string.somthing_wrong));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CommonFunction.hideProgress(ImageUploadActivity.this);
                        System.out.println("image_upload_volley error response" + error.toString());
                        // NoConnectionError is a subclass of NetworkError in Volley, so it has to
                        // be tested first. Any error type not matched below, such as a parse
                        // error, shows no message.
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
                // String.valueOf turns a missing date-time into "null". The text is split at the
                // first space only, so "A B C" gives date "A" and time "B C", and text with no
                // space gives an empty time.
                String[] datetime = String.valueOf(cf.intentdatetime).split(" ", 2);
                Map<String, String> params = new HashMap<>();
                // Base64.DEFAULT inserts line breaks into the encoded image, so the server must
                // accept wrapped Base64.
                params.put("image", Base64.encodeToString(cf.intentimage, Base64.DEFAULT));
                params.put("caption", cf.caption);
                params.put("date", datetime[0]);
                params.put("time", datetime.length > 1 ? datetime[1] : "");
                params.put("iqumano", CommonFunction.IQAMA);
                params.put("address", str_location);
                System.out.println("image upload input value" + cf.caption + "," + cf.intentdatetime + "," + CommonFunction.IQAMA);
                return params;
            }
        };
        // The first attempt times out after 5000 ms. One retry follows, and with multiplier 1 its
        // timeout grows by 5000 × 1 to 10000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        VolleySingleton.getInstance(ImageUploadActivity.this).addToRequestQueue(stringRequest);
    }

    private void showSnackbar(String text) {
        // The snackbar needs the activity_upload view; if the layout lacks it, the message is
        // dropped silently.
        View container = findViewById(R.id.activity_upload);
        if (container != null) {
            Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
        }
    }
}

/*
 * Shows, in a vertical list, the complaints fetched from a remote API for the number held in
 * CommonFunction.IQAMA. onCreate sets up the toolbar and, when online, queues a Volley GET
 * request. Only after that does it attach ComplaintAdapter to the shared complaint_values list.
 * The response arrives later on the main thread, appends rows to that same list and notifies the
 * adapter. Errors and empty results are shown in a Snackbar, and both the up arrow and back return
 * to MainActivity.
 */
package com.quadero.ctv.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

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
import com.quadero.ctv.Adapter.ComplaintAdapter;
import com.quadero.ctv.R;
import com.quadero.ctv.Support.CommonFunction;
import com.quadero.ctv.Support.Complaint_value;
import com.quadero.ctv.Support.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyComplaintsActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ComplaintAdapter complaintAdapter;
    CommonFunction cf;
    String str_iqamano;
    ActionBar actionBar;
    Toolbar toolbar;
    String str_result;
    /**
     * Backing list passed by reference to ComplaintAdapter, so it must be the same instance the
     * adapter was built with. The response handler only appends to it and never clears it.
     */
    ArrayList<Complaint_value> complaint_values = new ArrayList<>();
    Complaint_value comValue;
    String str_img_path = "", str_location = "", str_caption = "", str_violationtype = "", str_date = "";

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_complaints);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The up arrow starts MainActivity and finishes this screen, exactly as onBackPressed
        // does, instead of using the default up behaviour.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyComplaintsActivity.this, MainActivity.class));
                finish();
            }
        });


        recyclerView = findViewById(R.id.complaint_list);

        // The request is only queued here. Volley delivers the response on the main thread after
        // onCreate returns, and by then complaintAdapter below exists for notifyDataSetChanged.
        // When offline, no request is made and the list stays empty.
        if (CommonFunction.isInternetOn()) {
            CommonFunction.getInfo();
            complaint_list();
        } else {
            showSnackbar(getResources().getString(R.string.no_internet));
        }
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        complaintAdapter = new ComplaintAdapter(getApplicationContext(), complaint_values, MyComplaintsActivity.this);
        recyclerView.setLayoutManager(verticalLayoutManager);
        recyclerView.setAdapter(complaintAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        cacheRecyclerView(recyclerView);
    }

    /**
     * Tunes the list: fixed size skips re-measuring the RecyclerView when items change, and up to
     * 60 off-screen item views are kept for reuse without rebinding. Nested scrolling is switched
     * off, so the list does not pass nested scroll events to a scrolling parent.
     */
    public void cacheRecyclerView(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(60);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Fetches complaints for CommonFunction.IQAMA into complaint_values. The progress indicator is
     * shown first and is hidden on a code-0 row, after each code-1 row, on a parse failure and on
     * a Volley error.
     */
    private void complaint_list() {
        CommonFunction.showProgress(MyComplaintsActivity.this);
        String API = "https://appvendor.example/apps/android/security/prod/api/api.php?action=fetch_details&iqumano="
                + CommonFunction.IQAMA;
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, API, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    System.out.println("complaint_list_volleyresponse" + response);
                    // Each element of the product array carries its own code. Code 0 means no
                    // complaints and shows a message. Code 1 turns the element's image_path,
                    // address, caption, type and idate into one Complaint_value. Any other code is
                    // skipped. A non-numeric code throws NumberFormatException, which the catch
                    // below handles.
                    JSONArray obj = jsonObject.getJSONArray("product");
                    System.out.println("products" + obj);
                    for (int i = 0; i < obj.length(); i++) {
                        final JSONObject jsonObject1 = obj.getJSONObject(i);
                        str_result = jsonObject1.getString("code");

                        if (Integer.parseInt(str_result) == 0) {
                            CommonFunction.hideProgress(MyComplaintsActivity.this);
                            System.out.println("complaint_list failure");
                            showSnackbar(getString(R.string.no_complaint));
                        } else if (Integer.parseInt(str_result) == 1) {
                            System.out.println("complaint_list success");
                            final Complaint_value complaint = new Complaint_value();
                            complaint.setStr_image(jsonObject1.getString("image_path"));
                            complaint.setStr_location(jsonObject1.getString("address"));
                            complaint.setStr_caption(jsonObject1.getString("caption"));
                            complaint.setStr_violationtype(jsonObject1.getString("type"));
                            complaint.setStr_date(jsonObject1.getString("idate"));
                            complaint_values.add(complaint);
                            // The adapter is notified once per appended row, so a reply with three
                            // code-1 rows triggers three refreshes and ends with three items
                            // shown.
                            complaintAdapter.notifyDataSetChanged();
                            CommonFunction.hideProgress(MyComplaintsActivity.this);
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    CommonFunction.hideProgress(MyComplaintsActivity.this);
                    System.out.println("error_msg" + e.getMessage());
                    showSnackbar(getString(R.string.somthing_wrong));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CommonFunction.hideProgress(MyComplaintsActivity.this);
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
                    showSnackbar(getString(R.string.no_complaint));
                } else if (error instanceof AuthFailureError) {
                    System.out.println("AuthFailureError");
                    showSnackbar(getString(R.string.somthing_wrong));
                } else if (error instanceof NetworkError) {
                    System.out.println("NetworkError");
                    showSnackbar(getString(R.string.no_internet));
                }
            }
        }) {
            // Volley sends getParams only for requests with a body, such as POST. For this GET,
            // the iqumano value reaches the server through the query string built above.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("iqumano", CommonFunction.IQAMA);
                System.out.println("check code number input value :" + CommonFunction.IQAMA);
                return params;
            }
        };
        // The first attempt times out after 5 seconds, and there is one retry. Volley grows the
        // timeout by the 1.0 multiplier to 10 seconds for that retry, so the error listener can
        // take about 15 seconds to run.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }


    /**
     * Snackbars anchor to the activity_complaint view. If findViewById returns null, the message
     * is dropped and nothing is shown.
     */
    private void showSnackbar(String text) {
        View container = findViewById(R.id.activity_complaint);
        if (container != null) {
            Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Starts MainActivity and finishes this activity instead of calling super, so the back stack
     * is not simply popped.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(MyComplaintsActivity.this, MainActivity.class));
        finish();
    }
}

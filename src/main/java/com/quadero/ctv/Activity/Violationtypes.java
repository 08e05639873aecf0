/*
 * Lists violation types as rows of an icon plus a label and, when a row is tapped, posts that
 * label with the user id to a server endpoint through Volley. onCreate copies the user id from the
 * launching intent into the CommonFunction instance cf and fills the list, and each row's click
 * stores its label in selectedviolation before calling violationtypevolley. The request's
 * getParams reads selectedviolation and cf.intent_userid when Volley builds the body. Leaving
 * through the toolbar arrow or back key goes through CheckFinish, which picks the next screen from
 * cf.imagechooseintentkey.
 */
package com.quadero.ctv.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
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

public class Violationtypes extends AppCompatActivity
{

    /**
     * Icons are matched to menulist by index, so row i shows menulist[i] with imgid[i]; the
     * location string array must have at most seven entries or getView throws
     * ArrayIndexOutOfBoundsException.
     */
    Integer[] imgid;
    String[] menulist = null;
    ListView list_menu;
    public static Toolbar toolbarTop;
    ProgressDialog progressDialog;
    /**
     * Label of the most recently tapped row, sent as the "type" parameter; it stays empty until a
     * row is tapped.
     */
    String selectedviolation = "";
    /**
     * Holds the user id read from the intent, the endpoint URL, and the photo, date and key values
     * that CheckFinish forwards.
     */
    CommonFunction cf;
    ActionBar actionbar;

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_loc_list);
        cf = new CommonFunction(Violationtypes.this);

        toolbarTop = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbarTop);
        actionbar = getSupportActionBar();
        // getSupportActionBar can return null, so the up-arrow setup is skipped in that case.
        if (actionbar != null) {
            actionbar.setDefaultDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        // Routes the toolbar arrow through CheckFinish so it opens the same screen as the back
        // key.
        toolbarTop.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckFinish();
            }
        });

        // GETTING THE BUNDLE VALUES
        Bundle b = getIntent().getExtras();

        System.out.println("below lollipop");

        // Without extras, intent_userid is not set here and the request sends whatever cf already
        // holds.
        if (b != null) {
            // INTENT VALUES ASSIGNING
            cf.intent_userid = b.getString("userid");
            System.out.println("Bundle values :" + cf.intent_userid);
        } else {
            System.out.println("Bundle Error");
        }


        //adding the images in array
        imgid = new Integer[]{
                R.mipmap.ic_noparking, R.mipmap.ic_noentry,
                R.mipmap.ic_carfootpath, R.mipmap.ic_bikefoot,
                R.mipmap.ic_helmet,  R.mipmap.ic_number,
                R.mipmap.ic_seatbelt};

        // Creating an Items to the array
        menulist = getResources().getStringArray(R.array.location);
        list_menu = (ListView) findViewById(R.id.list_menu);
        // The adapter is an inner class, so its row clicks write this activity's selectedviolation
        // and call its violationtypevolley.
        CustomListAdapter adapter = new CustomListAdapter(Violationtypes.this, menulist, imgid);
        list_menu.setAdapter(adapter);


        // CREATING THE DIVIDER FOR LISTVIEW
        list_menu.setDivider(getResources().getDrawable(R.drawable.transperent_color));
        // ListView divider height is in pixels, so the transparent gap between rows is 20 px.
        list_menu.setDividerHeight(20);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity first; CheckFinish still runs afterwards and
        // starts the next screen.
        super.onBackPressed();
        CheckFinish();
    }

    /**
     * Key 0 opens ImageUploadActivity with CLEAR_TOP and passes photo and Date_str; key 1 opens it
     * without flags and passes photo and cf.date; any other value opens MainActivity with no
     * extras. Every branch then finishes this activity.
     */
    private void CheckFinish() {
        if (cf.imagechooseintentkey == 0) {
            Intent ii = new Intent(Violationtypes.this, ImageUploadActivity.class);
            // CLEAR_TOP removes any activities stacked above an existing ImageUploadActivity in
            // the task instead of placing a new copy on top of them.
            ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ii.putExtra("image", cf.photo);
            System.out.println("image" + cf.photo);
            ii.putExtra("datetime", cf.Date_str);
            System.out.println("datetime" + cf.Date_str);
            startActivity(ii);
            finish();
        }
        else if (cf.imagechooseintentkey == 1)
        {
            Intent ii = new Intent(this, ImageUploadActivity.class);
            ii.putExtra("image", cf.photo);
            System.out.println("image" + cf.photo);
            ii.putExtra("datetime", cf.date);
            System.out.println("datetime" + cf.date);
            startActivity(ii);
            finish();
        }
        else {
            Intent ii = new Intent(Violationtypes.this, MainActivity.class);
            startActivity(ii);
            finish();
        }
    }


    // UPLOAD PROGRESS VALUES
    public void progress()
    {
        progressDialog = new ProgressDialog(Violationtypes.this);
        progressDialog.setTitle("Loading please wait....");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @SuppressWarnings("ALL")
    public class CustomListAdapter extends ArrayAdapter<String>
    {
        private final Activity context;
        private final String[] itemname;
        private final Integer[] imgid;
        Dialog dialog;
        public CustomListAdapter(Activity context, String[] itemname, Integer[] imgid)
        {
            // Passing itemname to the superclass makes getCount equal the label array's length,
            // which bounds the positions getView receives.
            super(context, R.layout.seleaddresslayout, itemname);
            this.context = context;
            this.itemname = itemname;
            this.imgid = imgid;
        }

        @NonNull
        @Override
        public View getView(final int position, View view, @NonNull ViewGroup parent)
        {
            // A fresh row is inflated on each call rather than reusing the passed view, so every
            // row gets its own click listener bound to its position.
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.seleaddresslayout, null, true);

            TextView txtTitle = (TextView) rowView.findViewById(R.id.item);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.layout);

            txtTitle.setText(itemname[position]);
            imageView.setImageResource(imgid[position]);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Must be set before the call below so that getParams sends this row's label.
                    selectedviolation = itemname[position];
                    violationtypevolley();

                }

            });
            // Rows alternate in colour: position 0 white, 1 #f2f2f2, 2 white, and so on.
            if (position%2==0)
            {
                layout.setBackgroundColor(Color.WHITE);
            }
            else
            {
                layout.setBackgroundColor(Color.parseColor("#f2f2f2"));
            }
            return rowView;
        }
    }


    private void violationtypevolley()
    {
        // Every result-code branch, the catch and the error listener hide this progress.
        CommonFunction.showProgress(Violationtypes.this);

        // The POST target comes from cf; the same StringRequest carries both the URL and the form
        // parameters.
        String API = cf.sendviolationtype;

        // RequestQueue initialized
        RequestQueue mRequestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // Every call shares the app's one RequestQueue.
        StringRequest postRequest = new StringRequest(Request.Method.POST, API,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d("Response", response);
                        try {
                            // The body must be a JSON object with a "code" field; org.json's
                            // getString also accepts a numeric code, so {"code":1} and
                            // {"code":"1"} both lead to the success branch.
                            JSONObject jsonObject = new JSONObject(response);
                            String str_result = jsonObject.getString("code");
                            if (Integer.parseInt(str_result) == 0)
                            {
                                // Code 0 only hides the progress and logs; the user gets no
                                // message.
                                CommonFunction.hideProgress(Violationtypes.this);

                                System.out.println("Violation Inserted Failure");
                            }
                            else if (Integer.parseInt(str_result) == 1)
                            {
                                System.out.println("Violation inserted success");
                                CommonFunction.hideProgress(Violationtypes.this);

                                Toast.makeText(Violationtypes.this,
                                        "Your complaint registered successfully",
                                        Toast.LENGTH_SHORT).show();
                                // MainActivity is started without finishing this activity, so this
                                // list remains on the back stack beneath it.
                                Intent intent = new Intent(Violationtypes.this, MainActivity.class);
                                startActivity(intent);
                            }
                            else {
                                CommonFunction.hideProgress(Violationtypes.this);

                                Toast.makeText(Violationtypes.this,
                                        "something went to wrong, try again later",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException | NumberFormatException e) {
                            System.out.println("vio type insert catch :" + e.getMessage());
                            CommonFunction.hideProgress(Violationtypes.this);
                            Toast.makeText(Violationtypes.this,
                                    "something went to wrong, try again later",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Progress is hidden before the error type is checked, so it closes even
                        // for error types that match no branch below.
                        CommonFunction.hideProgress(Violationtypes.this);

                        error.printStackTrace();
                        System.out.println("violation_volley error response" + error.toString());

                        // In Volley, NoConnectionError extends NetworkError, so it is tested
                        // first; other VolleyError types, such as ParseError, match no branch and
                        // show no Snackbar.
                        if (error instanceof NoConnectionError) {
                            System.out.println("NoConnectionError");
                            // Assign messsage for No internet Connection
                            showSnackbar(getString(R.string.no_internet));
                        } else if (error instanceof TimeoutError) {
                            System.out.println("TimeoutError");
                            // Assign messsage for request timeout
                            showSnackbar(getString(R.string.somthing_wrong));
                        } else if (error instanceof ServerError) {
                            System.out.println("ServerError");
                            // Assign messsage for internal server Error
                            showSnackbar(getString(R.string.somthing_wrong));
                        } else if (error instanceof AuthFailureError) {
                            System.out.println("AuthFailureError");
                            // Assign messsage for authentication failure
                            showSnackbar(getString(R.string.somthing_wrong));
                        } else if (error instanceof NetworkError) {
                            System.out.println("NetworkError");
                            // Assign messsage for network problem
                            showSnackbar(getString(R.string.no_internet));
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", cf.intent_userid);
                params.put("type", selectedviolation);
                System.out.println("Input params :" + selectedviolation + "," + cf.intent_userid);
                return params;
            }
        };
        // Adding to the queue sends the request asynchronously; both listeners run on the main
        // thread, so they can touch views and start activities.
        mRequestQueue.add(postRequest);
    }

    private void showSnackbar(String text) {
        // If the current layout has no view with id violation_activity, the message is dropped
        // silently.
        View container = findViewById(R.id.violation_activity);

        if (container != null) {
            Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
        }
    }

}

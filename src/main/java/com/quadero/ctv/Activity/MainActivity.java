/*
 * Each pick result is turned into JPEG bytes at quality 90 and stamped with the current time; both
 * are saved in CommonFunction statics and sent as extras to ImageUploadActivity. The request code
 * doubles as imagechooseintentkey and also picks which static gets the time: Date_str for the
 * camera, date for the gallery.
 */
package com.quadero.ctv.Activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.quadero.ctv.R;
import com.quadero.ctv.Support.CommonFunction;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Home screen. Takes a photo with the camera (imagechooseintentkey 0) or picks one from the gallery
 * (imagechooseintentkey 1) and opens ImageUploadActivity with it; opens MyComplaintsActivity.
 */
public class MainActivity extends AppCompatActivity {

    private Button btn_camera, btn_gallery, btn_complaints;
    CommonFunction cf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        cf = new CommonFunction(MainActivity.this);
        // Camera and fine location are requested on every creation with request code 2;
        // ImageUploadActivity later reads the location.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION}, 2);

        btn_camera = (Button) findViewById(R.id.btn_camera);
        btn_gallery = (Button) findViewById(R.id.btn_gallery);
        btn_complaints = (Button) findViewById(R.id.btn_complaints);

        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no output URI the camera returns only a small bitmap, which is read below
                // from the "data" extra.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
            }
        });
        btn_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
            }
        });
        btn_complaints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, MyComplaintsActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without data, opens nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            Bitmap bitmap;
            // Any request code other than 0 is handled as a gallery pick.
            if (requestCode == 0) {
                bitmap = (Bitmap) data.getExtras().get("data");
            } else {
                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            // The pattern hh with a gives 12-hour time plus AM or PM, and Locale.ENGLISH keeps
            // that marker in English; ImageUploadActivity splits this string at the first space
            // into date and time.
            String datetime = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH).format(new Date());
            CommonFunction.photo = stream.toByteArray();
            CommonFunction.imagechooseintentkey = requestCode;
            if (requestCode == 0) {
                CommonFunction.Date_str = datetime;
            } else {
                CommonFunction.date = datetime;
            }
            System.out.println("image chosen " + requestCode + " " + datetime);

            Intent in = new Intent(MainActivity.this, ImageUploadActivity.class);
            in.putExtra("image", CommonFunction.photo);
            in.putExtra("datetime", datetime);
            startActivity(in);
        } catch (Exception e) {
            System.out.println("image choose error" + e.getMessage());
        }
    }
}

/*
 * Holds two tests. The first runs the whole flow for a camera photo and checks the record the
 * backend then returns for that iqama. The second sets the CommonFunction statics directly and
 * presses back on Violationtypes for each imagechooseintentkey, checking which screen opens and
 * what it carries.
 */
package com.quadero.ctv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.quadero.ctv.Activity.ImageUploadActivity;
import com.quadero.ctv.Activity.MainActivity;
import com.quadero.ctv.Activity.Violationtypes;
import com.quadero.ctv.Support.CommonFunction;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ReportTest extends AppTest {

    @Test
    public void photoFromCameraIsUploadedWithTheChosenType() throws Exception {
        Activity main = start(signedIn("4567890123"));
        report(main, "Parked on the crossing", 2);

        assertEquals("Your complaint registered successfully", ShadowToast.getTextOfLatestToast());
        // The camera path stores its request code 0 as imagechooseintentkey.
        assertEquals(0, CommonFunction.imagechooseintentkey);
        try (InputStream in = new URL("http://backend.example/apps/android/security/prod/api/api.php?action=fetch_details&iqumano=4567890123").openStream()) {
            JSONObject complaint = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("product").getJSONObject(0);
            // Type position 2 is stored as Car on footpath.
            assertEquals("Car on footpath", complaint.getString("type"));
            assertEquals("Parked on the crossing", complaint.getString("caption"));
            // idate must equal the full Date_str that the camera path recorded.
            assertEquals(CommonFunction.Date_str, complaint.getString("idate"));
        }
    }

    @Test
    public void backGoesWhereThePhotoCameFrom() throws Exception {
        CommonFunction.photo = new byte[]{1, 2, 3};
        CommonFunction.Date_str = "17-12-2026 10:00 AM";
        CommonFunction.date = "16-12-2026 09:00 PM";
        // Keys 0 and 1 go back to ImageUploadActivity with the time saved for the camera or the
        // gallery and the three-byte photo; key 2 goes to MainActivity. Only key 0 sets
        // FLAG_ACTIVITY_CLEAR_TOP.
        for (int key = 0; key <= 2; key++) {
            CommonFunction.imagechooseintentkey = key;
            Activity types = start(new Intent(RuntimeEnvironment.getApplication(), Violationtypes.class).putExtra("userid", "1"));
            types.onBackPressed();

            Intent back = nextScreen(types, key == 2 ? MainActivity.class : ImageUploadActivity.class);
            assertTrue(types.isFinishing());
            if (key < 2) {
                assertEquals(key == 0 ? CommonFunction.Date_str : CommonFunction.date, back.getStringExtra("datetime"));
                assertEquals(3, back.getByteArrayExtra("image").length);
                assertEquals(key == 0, (back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            }
        }
    }
}

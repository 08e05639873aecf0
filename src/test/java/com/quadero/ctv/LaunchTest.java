/*
 * Starts the app through its launcher intent and checks that it opens LoginActivity with the name,
 * mobile, country picker and proceed views visible.
 */
package com.quadero.ctv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.hbb20.CountryCodePicker;
import com.quadero.ctv.Activity.LoginActivity;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void launcherShowsSignInScreen() throws Exception {
        Activity login = launch();

        assertTrue(login instanceof LoginActivity);
        for (int id : new int[]{R.id.et_name, R.id.et_mob, R.id.ccp, R.id.btn_proceed}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        // The country picker must start on +966 before the user changes anything.
        assertEquals("+966", ((CountryCodePicker) login.findViewById(R.id.ccp)).getSelectedCountryCodeWithPlus());
        assertTrue(texts(login).contains(login.getString(R.string.proceed)));
    }
}

/*
 * Checks that a fresh iqama first sees the no-complaint text, and after two reports sees each type
 * name with its caption.
 */
package com.quadero.ctv;

import android.app.Activity;

import com.quadero.ctv.Activity.MyComplaintsActivity;

import java.util.List;

import org.junit.Test;

public class ComplaintsTest extends AppTest {

    @Test
    public void listShowsWhatTheIqamaFiled() throws Exception {
        Activity main = start(signedIn("5678901234"));
        click(main, R.id.btn_complaints);
        Activity none = start(nextScreen(main, MyComplaintsActivity.class));
        waitFor(() -> texts(none).contains(none.getString(R.string.no_complaint)));

        // Positions 0 and 6 in the types list are expected to appear as No parking and No seat
        // belt.
        report(main, "Blocking the gate", 0);
        report(main, "Driver without a belt", 6);
        click(main, R.id.btn_complaints);
        Activity list = start(nextScreen(main, MyComplaintsActivity.class));
        waitFor(() -> texts(list).containsAll(List.of("No parking", "Blocking the gate", "No seat belt", "Driver without a belt")));
    }
}

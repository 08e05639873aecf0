package com.quadero.ctv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;

import com.quadero.ctv.Activity.IqamaActivity;
import com.quadero.ctv.Activity.MainActivity;
import com.quadero.ctv.Support.DataBase;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    @Test
    public void signInSendsCodeAndOpensVerification() throws Exception {
        String mobile = newMobile();
        Intent otp = signIn("Sami", mobile);

        assertEquals("966" + mobile, otp.getStringExtra("mob_num"));
        assertEquals("Not Updated", otp.getStringExtra("iqamano"));
        assertEquals("Sami", otp.getStringExtra("name"));
        assertEquals(4, deliveredCode(mobile).length());
        waitFor(() -> ShadowToast.showedToast("Message sent successfully"));
    }

    @Test
    public void numberTheGatewayRefusesIsReportedNotSent() throws Exception {
        signIn("Sami", "5012 3456");

        waitFor(() -> ShadowToast.showedToast(" Invalid number Message not sent"));
    }

    @Test
    public void typedCodeOfNewNumberAsksForIqamaAndKnownNumberGoesHome() throws Exception {
        String mobile = newMobile();
        Intent iqama = verify(signIn("Sami", mobile), deliveredCode(mobile), IqamaActivity.class);
        assertEquals("966" + mobile, iqama.getStringExtra("mob_num"));

        // the server knows this number's iqama once it is given: the code then leads home
        Activity iqamaScreen = start(iqama);
        type(iqamaScreen, R.id.et_iqamanumber, "2345678901");
        click(iqamaScreen, R.id.btn_proceed);
        nextScreen(iqamaScreen, MainActivity.class);
        Files.delete(Paths.get("target/sms/966" + mobile + ".txt"));
        deleteCredentials();

        verify(signIn("Sami", mobile), deliveredCode(mobile), MainActivity.class);
        assertEquals("Sami 2345678901 966" + mobile, storedCredentials());
    }

    @Test
    public void codeCaughtFromSmsIsVerified() throws Exception {
        String mobile = newMobile();
        Activity otpScreen = catchingSms(signIn("Sami", mobile));
        receiveSms(otpScreen, delivered(mobile));

        nextScreen(otpScreen, IqamaActivity.class);
    }

    @Test
    public void codeTypedAfterACaughtSmsFailedIsVerified() throws Exception {
        String mobile = newMobile();
        Activity otpScreen = catchingSms(signIn("Sami", mobile));
        receiveSms(otpScreen, "Your code is 0000");
        waitFor(() -> texts(otpScreen).contains(otpScreen.getString(R.string.somthing_wrong)));

        type(otpScreen, R.id.et_otp, deliveredCode(mobile));
        click(otpScreen, R.id.btn_proceed);
        nextScreen(otpScreen, IqamaActivity.class);
    }

    @Test
    public void iqamaStoresCredentialsAndOpensHome() throws Exception {
        signedIn("3456789012");

        assertTrue(storedCredentials().startsWith("Sami 3456789012 966"));
    }

    @Test
    public void screensRefuseWhatTheyCheck() throws Exception {
        Activity login = launch();
        click(login, R.id.btn_proceed);
        assertTrue(texts(login).contains(login.getString(R.string.enter_mob)));
        type(login, R.id.et_mob, newMobile());
        click(login, R.id.btn_proceed);
        assertTrue(texts(login).contains(login.getString(R.string.enter_name)));
        assertFalse(login.isFinishing());

        String mobile = newMobile();
        Activity otp = start(signIn("Sami", mobile));
        type(otp, R.id.et_otp, "0000");
        click(otp, R.id.btn_proceed);
        waitFor(() -> texts(otp).contains(otp.getString(R.string.somthing_wrong)));
        assertFalse(otp.isFinishing());

        Activity iqama = start(verify(otp.getIntent(), deliveredCode(mobile), IqamaActivity.class));
        type(iqama, R.id.et_iqamanumber, "12345");
        click(iqama, R.id.btn_proceed);
        assertTrue(texts(iqama).contains(iqama.getString(R.string.iqama_validation)));
        assertFalse(iqama.isFinishing());
    }

    static String storedCredentials() {
        try (Cursor c = DataBase.traffic.rawQuery("select name, iqama, mob from firstview_Credentials where status = '1'", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0) + " " + c.getString(1) + " " + c.getString(2);
        }
    }

    static void deleteCredentials() {
        DataBase.traffic.execSQL("delete from firstview_Credentials");
    }

    /** The verification screen, with the SMS permissions granted so that it catches the SMS. */
    static Activity catchingSms(Intent otp) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        return start(otp);
    }

    static void receiveSms(Activity activity, String text) {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[]{smsPdu(text)});
        sms.putExtra("format", "3gpp");
        activity.sendBroadcast(sms);
    }

    /** An SMS-DELIVER PDU carrying the text in UCS-2, as the radio hands it on. */
    static byte[] smsPdu(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.writeBytes(new byte[]{0x00, 0x04, 0x04, (byte) 0x81, 0x10, 0x32, 0x00, 0x08, 0x62, 0x21, 0x71, 0, 0, 0, 0, (byte) body.length});
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }
}

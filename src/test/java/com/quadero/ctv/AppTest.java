package com.quadero.ctv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadero.ctv.Activity.ImageUploadActivity;
import com.quadero.ctv.Activity.IqamaActivity;
import com.quadero.ctv.Activity.MainActivity;
import com.quadero.ctv.Activity.OTPVerifyActivity;
import com.quadero.ctv.Activity.Violationtypes;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in backend and walks the app from its launcher, screen by screen, as a person does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static Process backend;

    /** The stand-in backend (stubs/server), in a JVM of its own, until the tests end. */
    @BeforeClass
    public static synchronized void startBackend() throws Exception {
        if (backend != null) return;
        backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/BackendServer.java",
                "target/sms").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the stand-in backend did not start");
    }

    static String newMobile() {
        return "5" + (10000000 + new Random().nextInt(89999999));
    }

    /** The activity that an intent names, created, started and resumed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T launch() throws Exception {
        return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quadero.ctv"));
    }

    /** Runs the main looper until the supplier gives something, for at most 20 seconds. */
    static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("nothing came in 20 seconds");
    }

    /** The next activity of the app that a screen starts, past the system's (permission requests). */
    static Intent nextScreen(Activity from, Class<?> expected) throws InterruptedException {
        Intent next = waitFor(() -> {
            Intent started = shadowOf(from).getNextStartedActivity();
            while (started != null && started.getComponent() == null) started = shadowOf(from).getNextStartedActivity();
            return started;
        });
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text on the screen, snackbars included. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Name and mobile number on the sign-in screen: the verification screen that opens. */
    static Intent signIn(String name, String mobile) throws Exception {
        Activity login = launch();
        type(login, R.id.et_name, name);
        type(login, R.id.et_mob, mobile);
        click(login, R.id.btn_proceed);
        return nextScreen(login, OTPVerifyActivity.class);
    }

    /** The code in that SMS. */
    static String deliveredCode(String mobile) throws InterruptedException {
        return delivered(mobile).replaceAll("\\D", "");
    }

    /** The SMS that the gateway delivered to a number of the default country, Saudi Arabia, once its file is written. */
    static String delivered(String mobile) throws InterruptedException {
        Path sms = Paths.get("target/sms/966" + mobile + ".txt");
        return waitFor(() -> {
            try {
                return Files.exists(sms) && Files.size(sms) > 0 ? Files.readString(sms) : null;
            } catch (IOException e) {
                return null;
            }
        });
    }

    static Intent verify(Intent otpScreen, String code, Class<?> expected) throws Exception {
        Activity otp = start(otpScreen);
        type(otp, R.id.et_otp, code);
        click(otp, R.id.btn_proceed);
        return nextScreen(otp, expected);
    }

    /** A new number signed in with an iqama number: the home screen that opens. */
    static Intent signedIn(String iqama) throws Exception {
        String mobile = newMobile();
        Intent otp = signIn("Sami", mobile);
        Activity iqamaScreen = start(verify(otp, deliveredCode(mobile), IqamaActivity.class));
        type(iqamaScreen, R.id.et_iqamanumber, iqama);
        click(iqamaScreen, R.id.btn_proceed);
        return nextScreen(iqamaScreen, MainActivity.class);
    }

    /** A photo taken from the home screen, uploaded with a caption and given the type at that position. */
    static Intent report(Activity main, String caption, int type) throws Exception {
        click(main, R.id.btn_camera);
        Intent camera = shadowOf(main).getNextStartedActivity();
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) camera = shadowOf(main).getNextStartedActivity();
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        Activity upload = start(nextScreen(main, ImageUploadActivity.class));
        type(upload, R.id.et_caption, caption);
        click(upload, R.id.btn_upload);
        Activity types = start(nextScreen(upload, Violationtypes.class));
        ListView list = types.findViewById(R.id.list_menu);
        list.getAdapter().getView(type, null, list).performClick();
        return nextScreen(types, MainActivity.class);
    }
}

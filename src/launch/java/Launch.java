/*
 * Runs the app inside a Robolectric test. The stored server address is pointed at a local
 * ApeServer before any activity starts. The launcher intent is then followed for 600 rounds of
 * main-looper idling, and each new screen in front has its visible texts printed.
 */
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.BraviMex.APeApplication;
import com.BraviMex.ApeTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubs.ApeServer;

/**
 * Starts the program: the stand-in APe server on 127.0.0.1, the app's server setting pointed at it,
 * then the manifest's launcher activity (the permissions gate, requestGPSConsent) under Robolectric,
 * printing what each screen it reaches shows. As a user would, it grants the permissions and allows
 * the battery setting that the gate asks for (ApeTest.follow). Run it with `mvn test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // The ape.port system property picks the port, 0 when it is unset; the app is then told
        // whatever getPort reports.
        ApeServer server = new ApeServer(Integer.getInteger("ape.port", 0));
        server.start();
        APeApplication app = (APeApplication) RuntimeEnvironment.getApplication();
        // getDeviceID reads this ANDROID_ID, so the relayer gets the ape.device property as the
        // device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("ape.device", "robolectric-device"));
        app.putStoredValue("serverIP", "127.0.0.1");
        app.putStoredValue("serverPort", server.getPort());
        // Saved before anything starts, because getRelayer reads serverIP and serverPort only
        // once, when it first makes the relayer.
        app.saveStoringTransaction();

        Activity screen = null;
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // 600 rounds of at least 50 ms each give the app about 30 seconds or more of running time.
        for (int i = 0; i < 600; i++) {
            if (next != null) {
                Activity shown = screen;
                // follow returns the screen in front after the intent; it is printed only when it
                // differs from the one before.
                screen = ApeTest.follow(screen, next);
                if (screen != shown) print(screen);
            }
            // Posted main-thread work, such as relayer answers, runs before the test asks which
            // activity the screen started next.
            ShadowLooper.idleMainLooper();
            next = Shadows.shadowOf(screen).getNextStartedActivity();
            Thread.sleep(50);
        }
        print(screen);
        server.stop();
    }

    private static void print(Activity a) {
        // Idles first, so that pending text and layout changes show in the dump.
        ShadowLooper.idleMainLooper();
        System.out.println("==== " + a.getClass().getSimpleName() + (a.getTitle() != null ? " - " + a.getTitle() : ""));
        print(a.getWindow().getDecorView());
    }

    /**
     * Depth first; a hidden view is skipped together with everything under it, and buttons print
     * too, since they extend TextView.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}

/*
 * Drives one full app start under Robolectric and prints what it sees, without asserting. A local
 * server is started over a temporary folder holding a copy of the splash image, and its boot-page
 * URL is put into AppDefine before the launcher activity is built. The main looper then runs until
 * either the privacy popup shows or a next activity is requested. On the popup path the checkbox
 * is ticked, permissions are granted and agree is clicked. The started intent then builds
 * WindowActivity, whose texts, loaded URL and service names are printed before the server stops.
 */
package com.dorvotra.powerapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.stub.LocalServer;
import com.dorvotra.yygljar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The app's start, under Robolectric as the Android host: starts the boot page's stand-in server,
 * launches the app as the launcher would, lets the main looper run and prints what the screen
 * shows. On the privacy popup it ticks the box and agrees, as a user would, and grants the
 * permissions that the app asks for. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        File folder = Files.createTempDirectory("bootpage").toFile();
        Files.copy(new File("src/main/res/drawable/splash_placeholder.png").toPath(), new File(folder, "bootpage.png").toPath());
        LocalServer server = new LocalServer(folder);
        // BOOTPAGE_URL is a static field, set before launch so that the app's boot-page lookup
        // during this run reaches the local server.
        AppDefine.BOOTPAGE_URL = server.getBootPageUrl();
        System.out.println("boot page server: " + server.getBootPageUrl());

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded from the launch intent, so the run starts whatever activity the
        // manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        print(splash);

        // Either outcome ends the wait: a first launch shows the privacy popup, and a later one
        // goes straight to the next activity. With neither, waitFor throws after 15 s.
        Screen.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null || shadowOf(app).peekNextStartedActivity() != null);
        System.out.println("boot page image: " + AppDefine.getSplash_url());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // A popup can be recorded yet already dismissed, so only a showing one is answered.
        if (popup != null && popup.isShowing()) {
            System.out.println("popup: " + Screen.texts(popup.getContentView()));
            System.out.println("user: ticks the box, agrees and grants the permissions");
            ((CheckBox) popup.getContentView().findViewById(R.id.checkbox)).setChecked(true);
            // Granted before the click, so any permission check on the agree path already finds
            // them held.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.INSTALL_PACKAGES, Manifest.permission.READ_PHONE_STATE);
            popup.getContentView().findViewById(R.id.ok_Rl).performClick();
        }
        Screen.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Unlike the peek in the wait, this call takes the intent off Robolectric's queue.
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("splash finished: " + splash.isFinishing());
        WindowActivity window = Robolectric.buildActivity(WindowActivity.class, next).setup().get();
        print(window);
        System.out.println("window URL: " + shadowOf(window.getWebView()).getLastLoadedUrl());
        // Lists the names of the services registered once the window is set up.
        System.out.println("window services: " + PowerApplication.getInstance().getServiceManagerInstance().getAllService().keySet());
        server.stop();
    }

    /**
     * Prints the activity's class name and the texts of its visible TextViews, walked from the
     * decor view down.
     */
    private static void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getSimpleName() + " "
                + Screen.texts(activity.getWindow().getDecorView()));
    }
}

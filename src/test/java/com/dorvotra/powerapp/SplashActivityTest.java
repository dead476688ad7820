/*
 * Covers SplashActivity's paths: the first-launch privacy popup with its agree, decline and policy
 * links, the later-launch countdown and skip, push notices, and boot-page failures. Each test
 * serves a copy of the splash image as boot.png from a local server and points
 * AppDefine.BOOTPAGE_URL there. The is_first_open flag in the shared pexStorage service decides
 * between popup and countdown, so the later-launch tests set it to false first. Outcomes are read
 * from the popup, toasts and the activity intents Robolectric records, with the looper run through
 * Screen.waitFor.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvotra.powerapp.activity.PrivacyActivity;
import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.service.PowerStorage;
import com.dorvotra.stub.LocalServer;
import com.dorvotra.yygljar.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Used both as the intent extra that carries a push notice's page and as the storage key under
     * which the notice is kept.
     */
    private static final String NOTICE = "POWER_NOTIFY_MESSAGE_PARAM";
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private LocalServer server;
    private Application app;
    private PowerStorage storage;

    @Before
    public void setUp() throws Exception {
        Files.copy(new File("src/main/res/drawable/splash_placeholder.png").toPath(), served.getRoot().toPath().resolve("boot.png"));
        server = new LocalServer(served.getRoot());
        // The field is static, so it is set in every test before any launch reads it.
        AppDefine.BOOTPAGE_URL = server.getBootPageUrl();
        app = RuntimeEnvironment.getApplication();
        // This is the storage the splash reads and writes, which lets tests preset the first-open
        // flag and check it afterwards.
        storage = (PowerStorage) PowerApplication.getInstance().getServiceManagerInstance().getService("pexStorage");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SplashActivity launch(Intent intent) {
        // setup takes the activity through create, start and resume, so whatever it schedules at
        // launch is queued on the main looper.
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private PopupWindow popup() {
        // The popup shows only after the looper runs, so the method waits for it and then insists
        // that it is showing.
        Screen.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private Intent nextWindow() {
        Screen.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails unless the next activity started is WindowActivity.
        assertEquals(WindowActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstLaunchShowsThePopupWhoseAgreeWantsTheBox() {
        launch(null);
        // Agreeing with the box unticked only shows the toast and starts nothing.
        popup().getContentView().findViewById(R.id.ok_Rl).performClick();
        assertEquals("请先阅读并同意用户协议与隐私政策", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void agreeWithTheBoxAndPermissionsStoresItAndOpensTheWindow() {
        SplashActivity splash = launch(null);
        View view = popup().getContentView();
        ((CheckBox) view.findViewById(R.id.checkbox)).setChecked(true);
        // Granted before the click, so the agree path finds the permissions held and goes on to
        // the window.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INSTALL_PACKAGES, Manifest.permission.READ_PHONE_STATE);
        view.findViewById(R.id.ok_Rl).performClick();
        Intent window = nextWindow();
        assertEquals(app.getString(R.string.index), window.getStringExtra(AppDefine.WINURL));
        assertEquals("root", window.getStringExtra(AppDefine.WINID));
        // The boot page's image URL reaches the window as SPLAURL, which shows that the splash got
        // its answer from the local server.
        assertEquals(server.getUrl() + "/files/boot.png", window.getStringExtra(AppDefine.SPLAURL));
        // Agreeing stores is_first_open as false, so the next launch counts down instead.
        assertEquals(false, storage.getBoolItem(0, "is_first_open"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void declineFinishes() {
        SplashActivity splash = launch(null);
        // The decline button finishes the splash without opening a window.
        popup().getContentView().findViewById(R.id.confuse_rl).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theLinksOpenTheAgreementAndThePolicy() {
        launch(null);
        TextView content = popup().getContentView().findViewById(R.id.contentTv);
        // The popup text carries two ClickableSpans, the agreement first and the policy second.
        // Each one's index is also the proviceType its link sends.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        int[] texts = {R.string.user_agreement, R.string.privacy_policy};
        for (int type = 0; type < 2; type++) {
            links[type].onClick(content);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(type, intent.getIntExtra("proviceType", -1));
            PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
            // The first text that PrivacyActivity shows is the agreement or policy string matching
            // the type.
            assertEquals(app.getString(texts[type]), Screen.texts(page.getWindow().getDecorView()).get(0));
        }
    }

    @Test
    public void aLaterLaunchCountsDownFrom3To0ThenOpensTheWindow() {
        // Marked as opened before, so this launch counts down instead of showing the popup.
        storage.setBoolItem(0, "is_first_open", false);
        SplashActivity splash = launch(null);
        List<String> shown = new ArrayList<>();
        Screen.waitFor(() -> {
            TextView skip = splash.findViewById(R.id.skipTv);
            String text = skip.getText().toString();
            // The skip label is polled on every tick, and each new label starting with a digit is
            // recorded once.
            if (text.matches("\\d.*") && !shown.contains(text)) {
                shown.add(text);
            }
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        // Four labels, from 3 down to 0, are shown before the window is started.
        assertEquals(List.of("3 跳过", "2 跳过", "1 跳过", "0 跳过"), shown);
        nextWindow();
    }

    @Test
    public void tappingSkipOpensTheMainWindowWithItsServices() {
        storage.setBoolItem(0, "is_first_open", false);
        SplashActivity splash = launch(null);
        // The skip button becomes visible once the countdown runs.
        Screen.waitFor(() -> splash.findViewById(R.id.skipRl).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.skipRl).performClick();
        WindowActivity window = Robolectric.buildActivity(WindowActivity.class, nextWindow()).setup().get();
        // After setup, the service manager answers this window for id 1.
        assertEquals(window, PowerApplication.getInstance().getServiceManagerInstance().getActivity(1));
        // The index page is loaded from the app's html assets.
        assertEquals("file:///android_asset/html/index.html", shadowOf(window.getWebView()).getLastLoadedUrl());
        for (String name : new String[]{"pexWindow", "pexStorage", "pexFileMgr", "pexWidgetOne", "pexDownloader", "pexMTDService", "pexMFAService"}) {
            assertNotNull(name, Screen.service(window, name));
        }
    }

    @Test
    public void aPushNoticeGoesToWindow1WhenItIsOpen() {
        // An open window must exist for the notice to be handed to it.
        Screen.openWindow("root", "index.html");
        storage.setBoolItem(0, "is_first_open", false);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class,
                new Intent().putExtra(NOTICE, "news.html?id=7")).setup();
        Screen.waitFor(controller.get()::isFinishing);
        // The splash has finished itself, so the controller takes it through pause, stop and
        // destroy as the system would.
        controller.pause().stop().destroy();
        // The open window receives the notice's page as an onShellCommand script.
        assertTrue(Screen.scripts().contains("javascript:window._PowerWindow.onShellCommand('news.html?id=7')"));
        Intent window = nextWindow();
        // A new window is also started for the notice, under its own window id and with the
        // notice's page as its URL.
        assertEquals("jpush", window.getStringExtra(AppDefine.WINID));
        assertEquals("news.html?id=7", window.getStringExtra(AppDefine.WINURL));
        // the boot page's later answer neither loads into the gone splash nor counts down again
        idle(4500);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void backingOutDuringTheCountdownOpensNoWindow() {
        storage.setBoolItem(0, "is_first_open", false);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        Screen.waitFor(() -> controller.get().findViewById(R.id.skipRl).getVisibility() == View.VISIBLE);
        // The splash is finished while the countdown is showing, and then destroyed.
        controller.get().finish();
        controller.pause().stop().destroy();
        // Waits 4.5 s of real and looper time for any delayed start to fire.
        idle(4500);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void aBootPageErrorOrNoAnswerStillLeadsOn() throws Exception {
        // The server does not serve this path, yet the first launch still reaches the popup.
        AppDefine.BOOTPAGE_URL = server.getUrl() + "/files/none";
        launch(null);
        popup();
        // A server started and then stopped leaves an address that nothing answers, for the
        // no-answer case.
        LocalServer gone = new LocalServer(served.getRoot());
        gone.stop();
        AppDefine.BOOTPAGE_URL = gone.getBootPageUrl();
        storage.setBoolItem(0, "is_first_open", false);
        SplashActivity splash = launch(null);
        // Even with no answer, a later launch still shows the skip countdown.
        Screen.waitFor(() -> splash.findViewById(R.id.skipRl).getVisibility() == View.VISIBLE);
    }

    /**
     * Runs the looper through waitFor for a span of real time. The span must stay under waitFor's
     * 15 s limit, or the wait throws.
     */
    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        Screen.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aPushNoticeIsKeptWhenNoWindowIsOpen() {
        // With no window open, the notice is kept in storage under NOTICE. Because first-open is
        // still set, the popup shows as well.
        launch(new Intent().putExtra(NOTICE, "news.html?id=8"));
        Screen.waitFor(() -> "news.html?id=8".equals(storage.getItem(0, NOTICE)));
        popup();
    }
}

/*
 * Tests WindowActivity under Robolectric in two ways. Opening a second window through the
 * pexWindow service registers it by id and loads its page, and a script addressed by window name
 * runs only in that window. Values written through the pexStorage service are read back after the
 * activity is recreated.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.service.PowerStorage;
import com.dorvotra.powerapp.service.PowerWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WindowActivityTest {

    @Test
    public void openGivesASecondWindowThatScriptsReachByWinId() {
        WindowActivity root = Screen.openWindow("root", "index.html");
        ((PowerWindow) Screen.service(root, "pexWindow")).open(1, "detail", "detail.html", 0, 0);
        // open() only starts an activity intent, so the test takes that intent from the shadow
        // application and builds the activity itself.
        WindowActivity detail = Robolectric.buildActivity(WindowActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The opened window is expected to register under id 2.
        assertEquals(detail, PowerApplication.getInstance().getServiceManagerInstance().getActivity(2));
        // The page name is resolved against AppDefine.BASE_PATH.
        assertEquals(AppDefine.BASE_PATH + "detail.html", shadowOf(detail.getWebView()).getLastLoadedUrl());

        root.execScript("detail", "javascript:cb(1,0)");
        // The script runs asynchronously, so the test polls until the detail WebView's last script
        // is cb(1,0), without its "javascript:" prefix.
        Screen.waitFor(() -> "cb(1,0)".equals(shadowOf(detail.getWebView()).getLastEvaluatedJavascript()));
        // The root's WebView must not have run the script, because execScript addresses the window
        // by name.
        assertNull(shadowOf(root.getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void storedValuesComeBackAfterTheWindowIsRecreated() {
        ActivityController<WindowActivity> controller = Robolectric.buildActivity(WindowActivity.class,
                Screen.windowIntent("root", "index.html")).setup();
        PowerStorage storage = Screen.service(controller.get(), "pexStorage");
        storage.setItem(0, "token", "abc");
        storage.setBoolItem(0, "is_first_open", false);
        // setItemEx takes a Context instead of a window id.
        storage.setItemEx(controller.get(), "USER_DEVICE_ID", "d1");
        // recreate rebuilds the activity, so the service is looked up again from the new instance.
        controller.recreate();
        storage = Screen.service(controller.get(), "pexStorage");
        assertEquals("abc", storage.getItem(0, "token"));
        assertEquals(false, storage.getBoolItem(0, "is_first_open"));
        // A boolean key that was never set reads as true, not false.
        assertEquals(true, storage.getBoolItem(0, "never_set"));
        assertEquals("d1", storage.getItemEx(controller.get(), "USER_DEVICE_ID"));
    }
}

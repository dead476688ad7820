/*
 * Checks two device-security services that WindowActivity registers on its WebView. MTDService
 * reports the device environment through page callbacks, which are read back from the logged
 * scripts. MFAService answers directly with JSON or plain values. The MTD test points initEnv at a
 * local server, reports twice, then stops the server to reach the network error. The MFA test
 * expects error -1 without any setup and checks the plain answers after the window is destroyed.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.service.MFAService;
import com.dorvotra.powerapp.service.MTDService;
import com.dorvotra.stub.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reports once and answers the result that the page's callback got with 2.
     */
    private static JSONObject report(MTDService mtd) {
        // Screen.scripts returns every script logged so far in the test. The count taken before
        // the call limits the wait and the slice to this report's callbacks.
        int before = Screen.scripts().size();
        mtd.reportDeviceEnvInfo(1, "{\"scene\":\"login\"}", "onEnv");
        // One report yields exactly three callbacks, in this order: onEnv(0,0), then the result as
        // onEnv(2,json), then onEnv(1,0).
        Screen.waitFor(() -> Screen.scripts().size() == before + 3);
        List<String> calls = Screen.scripts().subList(before, before + 3);
        assertEquals("onEnv(0,0)", calls.get(0));
        assertEquals("onEnv(1,0)", calls.get(2));
        String result = calls.get(1);
        // Cuts the onEnv(2, prefix and the closing parenthesis to leave the JSON; for example,
        // onEnv(2,{"error":0}) gives {"error":0}.
        return JSON.parseObject(result.substring("onEnv(2,".length(), result.length() - 1));
    }

    // the wrapper takes its server once per run, so one test walks through it
    @Test
    public void reportDeviceEnvInfoGetsTheSameIdTwiceThenTheNetworkError() throws Exception {
        LocalServer server = new LocalServer(folder.getRoot());
        WindowActivity window = Screen.openWindow("root", "index.html");
        MTDService mtd = Screen.service(window, "pexMTDService");
        mtd.initEnv(1, "app1", server.getUrl());
        JSONObject first = report(mtd);
        assertEquals(0, first.getIntValue("error"));
        // The device id is 32 characters long and stays equal across reports in the same run.
        assertEquals(32, first.getString("devid").length());
        assertEquals(first.getString("devid"), report(mtd).getString("devid"));
        // With the server stopped, the next report still calls back, but its result carries error
        // -5004.
        server.stop();
        assertEquals(-5004, report(mtd).getIntValue("error"));
    }

    @Test
    public void mfaAnswersJsonThroughTheStandIn() {
        ActivityController<WindowActivity> window = Robolectric.buildActivity(WindowActivity.class,
                Screen.windowIntent("root", "index.html")).setup();
        MFAService mfa = Screen.service(window.get(), "pexMFAService");
        // Without any server setup, both calls answer a JSON object whose error is -1.
        assertEquals(-1, JSON.parseObject(mfa.initByServerTokenGetTokenA(1, "server-token")).getIntValue("error"));
        assertEquals(-1, JSON.parseObject(mfa.getEncryptedTransactionInfo(1, "app1", "data")).getIntValue("error"));
        // The window is destroyed first, so the calls that follow show the service still answers
        // plainly: false and an empty string.
        window.destroy();
        assertFalse(mfa.isUserInitialized(1, "user1"));
        assertEquals("", mfa.initByAuthcodeFinish(1, "code", "token"));
    }
}

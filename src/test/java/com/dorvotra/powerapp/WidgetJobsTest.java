/*
 * Tests the device jobs of the page's pexWidgetOne service against what Robolectric's shadows
 * report. The jobs covered are the safe keyboard dialog, emulator and root checks, the
 * notification setting, calendar events, the device id, and the intents for dialling, SMS, URLs,
 * settings and restart. setUp opens a root window and takes the service from its WebView. Answers
 * arrive either as return values or as callback scripts read from the window's log.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.service.PowerWidgetOne;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    private WindowActivity window;
    private PowerWidgetOne widget;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        window = Screen.openWindow("root", "index.html");
        widget = Screen.service(window, "pexWidgetOne");
    }

    /**
     * Clicks the first view under the keyboard whose text matches word, which findViewsWithText
     * compares ignoring case. It throws when nothing matches.
     */
    private static void press(View keyboard, String word) {
        ArrayList<View> keys = new ArrayList<>();
        keyboard.findViewsWithText(keys, word, View.FIND_VIEWS_WITH_TEXT);
        keys.get(0).performClick();
    }

    /**
     * Throws when the window has logged no script yet.
     */
    private String lastScript() {
        List<String> scripts = Screen.scripts();
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void safeKeyboardTypesIntoThePageAndDeletes() {
        // The callback is called with the whole text typed so far after each key.
        widget.showSafeKeyBoard(1, "onKey");
        Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View keyboard = dialog.getWindow().getDecorView();
        press(keyboard, "1");
        press(keyboard, "2");
        press(keyboard, "删除");
        // Pressing 1, then 2, then delete gives '1', '12', '1'. Each change sends the full text
        // rather than the key pressed.
        assertEquals(Arrays.asList("onKey(\"1\");", "onKey(\"12\");", "onKey(\"1\");"), Screen.scripts());
        press(keyboard, "完成");
        // The done key closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void checkEmulatorAndCheckRootAnswerFromWhatTheMachineShows() {
        // Robolectric's default device does not read as an emulator. Goldfish hardware, or a
        // network operator named Android, each turns the answer to true.
        assertFalse(widget.checkEmulator(1));
        ShadowBuild.setHardware("goldfish");
        assertTrue(widget.checkEmulator(1));
        // Reset before the operator check, so that only the operator name causes the true answer.
        ShadowBuild.reset();
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Android");
        assertTrue(widget.checkEmulator(1));
        boolean su = false;
        // The expected answer comes from the same su locations on the machine running the test, so
        // it holds whether or not they exist there.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"}) {
            su |= new File(dir + "su").exists();
        }
        assertEquals(su, widget.checkRoot());
    }

    @Test
    public void isPushEnabledFollowsTheNotificationSetting() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationsEnabled(false);
        // The answer is the string "0" or "1", following the shadow's notification setting.
        assertEquals("0", widget.isPushEnabled(1));
        shadowOf(notifications).setNotificationsEnabled(true);
        assertEquals("1", widget.isPushEnabled(1));
    }

    @Test
    public void calendarEventsAreAddedWithTheirReminderAndDeleted() {
        // Calendar permissions are granted here, so the insert runs directly instead of asking the
        // user.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(Arrays.asList(CalendarContract.Calendars._ID));
        // One calendar, with id 3, which the event must be inserted into.
        calendars.setResults(new Object[][]{{3L}});
        resolver.setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
        // The start time is passed as a string of epoch milliseconds and the reminder in days. Two
        // days gives 2 × 24 × 60 = 2880 reminder minutes.
        widget.addCalendarEvent(1, "缴费提醒", "电费", "1767225600000", 2, "onAdd");
        assertEquals("onAdd(0)", lastScript());
        ContentValues event = null;
        ContentValues reminder = null;
        // Each insert is matched by URI to tell the event from its reminder.
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            if (insert.getUri().equals(CalendarContract.Events.CONTENT_URI)) {
                event = insert.getContentValues();
            } else if (insert.getUri().equals(CalendarContract.Reminders.CONTENT_URI)) {
                reminder = insert.getContentValues();
            }
        }
        assertEquals("缴费提醒", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals(1767225600000L, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(3L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals(2 * 24 * 60, (int) reminder.getAsInteger(CalendarContract.Reminders.MINUTES));

        widget.addCalendarEvent(1, "缴费提醒", "电费", "tomorrow", 2, "onAdd");
        // A start time that does not parse as a number calls back -5.
        assertEquals("onAdd(-5)", lastScript());

        widget.deleteCalendarEvent(1, "缴费提醒", "onDelete");
        assertEquals("onDelete(0)", lastScript());
        // Deletion selects by title, passed as the first selection argument.
        assertEquals("缴费提醒", resolver.getDeleteStatements().get(0).getSelectionArgs()[0]);
    }

    @Test
    public void calendarDeniedByTheUserCallsBackMinus6() {
        // Without calendar permissions, the service asks for them. Robolectric records this
        // request as an activity started for result.
        widget.addCalendarEvent(1, "缴费提醒", "电费", "1767225600000", 1, "onAdd");
        ShadowActivity shadow = shadowOf(window);
        Screen.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // -1 is PackageManager.PERMISSION_DENIED, filled in for every requested permission.
        int[] denied = new int[names.length];
        Arrays.fill(denied, -1);
        // Delivered as the permission result, which sends the service down its denial path and
        // calls back -6.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied));
        assertEquals("onAdd(-6)", lastScript());
    }

    @Test
    public void deviceIdStaysTheSame() {
        String id = widget.getDeviceID(1);
        // The id is not empty and stays the same on a second call.
        assertFalse(id.isEmpty());
        assertEquals(id, widget.getDeviceID(1));
    }

    @Test
    public void dialSmsUrlSettingsAndRebootStartTheirIntents() {
        widget.dial(1, "95598");
        assertEquals("tel:95598", next(Intent.ACTION_DIAL).getDataString());
        // An empty number opens messaging by MIME type. A given number goes through SENDTO, with
        // the text in sms_body.
        widget.sendSms(1, "", "hi");
        assertEquals("vnd.android-dir/mms-sms", next(Intent.ACTION_VIEW).getType());
        widget.sendSms(1, "95598", "hi");
        assertEquals("hi", next(Intent.ACTION_SENDTO).getStringExtra("sms_body"));
        widget.openUrl(1, "https://example.com/");
        assertEquals("https://example.com/", next(Intent.ACTION_VIEW).getDataString());
        widget.openSysSetting(1);
        next(Settings.ACTION_SETTINGS);
        widget.reboot(1);
        // reboot starts SplashActivity with ACTION_MAIN.
        assertEquals(SplashActivity.class.getName(), next(Intent.ACTION_MAIN).getComponent().getClassName());
    }

    /**
     * Takes the next started activity off Robolectric's queue and fails unless its action matches.
     */
    private Intent next(String action) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }
}

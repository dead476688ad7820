/*
 * Bridges WebView pages to device features. These include a custom keyboard, proxy, root and
 * emulator checks, screenshot blocking, and system intents for settings, dialing, SMS, browser and
 * APK install. It also covers calendar reminders, unzip, relaunch and exit, and a persisted device
 * ID. Methods resolve the page's activity with getActivity(key), and many return early when it is
 * null. Results reach the page either as return values or through execScript, which calls a
 * JavaScript function name the page supplied. The static getBasePath also defines the directory
 * that PowerFileMgr restricts file access to.
 */
package com.dorvotra.powerapp.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.core.PowerAssetManager;
import com.dorvotra.powerapp.service.keyboard.KeyBoardDialogUtils;
import com.dorvotra.powerapp.service.utils.AntiEmulator;
import com.dorvotra.powerapp.utils.CalendarReminderUtils;
import com.dorvotra.powerapp.utils.ZipUtils;

import java.io.File;
import java.util.List;
import java.util.UUID;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class PowerWidgetOne extends BaseService
{
    @JavascriptInterface
    public void showSafeKeyBoard(int key, final String callbackJs) {
        Log.e("showSafeKeyBoard", callbackJs);
        // The cast to WindowActivity is needed for execScript, which pushes typed text back to the
        // page.
        final WindowActivity activity=(WindowActivity)getActivity(key);
        if (activity == null) {
            return;
        }
        // This hidden EditText is never added to a layout; it only buffers the text that
        // KeyBoardDialogUtils types into.
        EditText editText = new EditText(activity);
        editText.setVisibility(View.GONE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each change sends the full current text, not the single character typed.
                String nowText = editText.getText().toString();
                if (nowText.contains("\"") || nowText.contains("\\")) {
                    // Backslashes are doubled before quotes are escaped, so the backslash added
                    // for a quote is not doubled again. For example, a"b\ becomes a\"b\\,
                    // producing cb("a\"b\\");.
                    nowText = nowText.replaceAll("\\\\", "\\\\\\\\").replace("\"", "\\\"");
                }
                activity.execScript(callbackJs + "(\"" + nowText + "\");");
            }
        });
        KeyBoardDialogUtils utils = new KeyBoardDialogUtils(activity);
        // The system soft keyboard is suppressed so only the custom keyboard dialog appears.
        utils.hideSystemSoftKeyboard(editText);
        utils.show(editText);
    }

    //是否使用wifi代理地址;
    @SuppressWarnings("deprecation")
    @JavascriptInterface
    public boolean isWifiProxy(final int key) {
        final Activity activity = getActivity(key);
        if (activity == null) {
            return false;
        }
        // On ICE_CREAM_SANDWICH and later the proxy is read from JVM system properties; older
        // releases use the deprecated Proxy host and port calls.
        boolean isIcsOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        String proxyAddress;
        int proxyPort;
        if (isIcsOrLater)
        {
            proxyAddress = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            // A missing port property becomes -1, which makes the method report no proxy.
            proxyPort = Integer.parseInt(portStr != null ? portStr : "-1");
        }
        else
        {
            proxyAddress = Proxy.getHost(activity);
            proxyPort = Proxy.getPort(activity);
        }
        // True only when a host is set and a port is present.
        return (!TextUtils.isEmpty(proxyAddress)) && (proxyPort != -1);
    }

    //检测设备是否已经获取到ROOT权限; true: 是;false: 设备未root;
    @JavascriptInterface
    public boolean checkRoot() {
        String binPath = "/system/bin/";
        String xBinPath = "/system/xbin/";
        String sBinPath = "/system/sbin/";
        String sbinPath = "/sbin/";
        String vbinPath = "/vendor/bin/";
        // Looks for an "su" binary in five system directories and returns on the first hit. An
        // exception is logged and counted as not rooted.
        String[] strArray = new String[]{binPath, xBinPath, sBinPath, sbinPath, vbinPath};
        try {
            for (int i = 0; i < strArray.length; i++) {
                File file = new File(strArray[i] + "su");
                if (file.exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //true:  是模拟器,false:  不是
    @JavascriptInterface
    public boolean checkEmulator(int key ) {
        Log.e("checkEmulator", "checkEmulator");
        final SwipeBackActivity activity=getActivity(key);
        if (activity == null) {
            return false;
        }
        // The checks run in order and the first positive result skips the rest. Any single hit
        // reports an emulator.
        boolean checkFlag = false;
        //虚假的设备号
        if (AntiEmulator.CheckDeviceIDS(activity)) {checkFlag = true;}
        //金手指,检测手机上的参数是否有异常;
        else if (AntiEmulator.CheckEmulatorBuild(activity)) {checkFlag = true;}
        else if (AntiEmulator.checkPipes()) {checkFlag = true;}
        else if (AntiEmulator.CheckEmulatorFiles()) {checkFlag = true;}
        else if (AntiEmulator.CheckImsiIDS(activity)) {checkFlag = true;}
        else if (AntiEmulator.CheckOperatorNameAndroid(activity)) {checkFlag = true;}
        else if (AntiEmulator.CheckPhoneNumber(activity)) {checkFlag = true;}
        else if (AntiEmulator.checkQEmuDriverFile()) {checkFlag = true;}
        else if (AntiEmulator.isSimulator(activity)) {checkFlag = true;}
        return checkFlag;
    }

    //设置为FLAG_SECURE,禁止截屏;
    @JavascriptInterface
    public void setSecureFlag(int key) {
        Log.e("setSecureFlag", "setSecureFlag");
        final Activity activity=getActivity(key);
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // WebView calls JavascriptInterface methods off the UI thread, so the window flag
                // change is posted to the UI thread.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    //"1":已开启通知;"0":未开启通知
    @JavascriptInterface
    public String isPushEnabled(int key) {
        Activity activity= getActivity(key);
        // The answer is returned as the string "1" or "0", not as a boolean.
        if (NotificationsUtils.isNotificationEnabled(activity)) {
            return "1";
        }else {
            return "0";
        }
    }

    //打开系统设置页面
    @JavascriptInterface
    public String openSysSetting(int key) {
        Activity activity= getActivity(key);
        if (activity == null) {
            // Returns "0" when there is no activity, and "1" once the settings screen has been
            // launched.
            return "0";
        }
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        activity.startActivity(intent);
        return "1";
    }

    @JavascriptInterface
    public void exit(int key) {

        // Finishes every activity the service manager tracks, then ends the process with status 0.
        for (Activity activity : PowerApplication.getInstance().getServiceManagerInstance().getAllActivity()) {
            activity.finish();
        }
        System.exit(0);
    }
    @JavascriptInterface
    public static String getBasePath(int key, String sFolder) {
        // Creates the "dorvotra" directory under external storage and then the subfolder, ignoring
        // mkdir results. mkdir makes one level only, so a nested sFolder is returned even if it
        // could not be created. The returned path ends in a separator, so callers can append file
        // names directly.
        File file = Environment.getExternalStorageDirectory();
        //创建目录dorvotra
        File root = new File(file, "dorvotra");
        //noinspection ResultOfMethodCallIgnored
        root.mkdir();
        //创建子目录
        File folder = new File(root, sFolder);
        //noinspection ResultOfMethodCallIgnored
        folder.mkdir();
        return folder.toString()+File.separator;
    }


    @JavascriptInterface
    public String getAppBasePath(int key) {
        // When the run mode is 0 the page receives an empty string; otherwise the path comes from
        // PowerAssetManager.getRunDir.
        if(AppDefine.getmRunMode() == 0){
            return "";
        }
        Activity activity = getActivity(key);
        return PowerAssetManager.getRunDir(activity);
    }

    @JavascriptInterface
    public int unzip(int key, String filePath)
    {
        try {
            // Success and failure come back as 1 and 0; the exception message only goes to the
            // log.
            ZipUtils.decompress(filePath);
            return 1;
        } catch (Exception e) {
            Log.e("unzip error", "解压缩：" + filePath + " 失败：" + e.getMessage());
            return 0;
        }
    }

    @JavascriptInterface
    public void reboot(int key)
    {
        SwipeBackActivity act = getActivity(key);
        // Relaunches the app's launcher activity. CLEAR_TOP finishes any activities above it if it
        // is already in the task. The process is not killed.
        Intent intent = act.getPackageManager().getLaunchIntentForPackage(act.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        act.startActivity(intent);
    }

    @JavascriptInterface
    public void installApp(int key, String path)
    {
        final Activity activity = getActivity(key);
        if (activity == null) {
            return;
        }
        File apkFile = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = activity.getApplicationContext().getPackageName();
            Uri apkUri = FileProvider.getUriForFile(activity, authority + ".fileprovider", apkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            Log.e("----===========", PowerApplication.getInstance().getPackageName());
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public String getDeviceID(int key) {
        return getDeviceIDin(getActivity(key));
    }
    /**
     * A stored ID is reused unless it is null, only spaces (" *" also matches ""), or all zeros
     * such as "000". Otherwise the telephony device ID is tried. If that is null, blank, all zeros
     * or throws, for example on a permission failure, a random UUID is used instead. The new value
     * is saved so later calls return the same ID.
     */
    public String getDeviceIDin(Context context) {
        //Device ID
        String deviceId;
        PowerStorage powerStorage = (PowerStorage) PowerApplication.getInstance().getServiceManagerInstance().getService("pexStorage");
        deviceId = powerStorage.getItemEx(context, "USER_DEVICE_ID");

        if (null == deviceId || deviceId.matches(" *") || deviceId.matches("[0]+")) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            try {
                String tmDevice = tm.getDeviceId();
                if(tmDevice==null)throw new Exception();
                deviceId = tmDevice.trim();
                if ("".equals(deviceId) || deviceId.matches("[0]+")) {
                    throw new Exception();
                }

            } catch (Exception e) {

                deviceId = UUID.randomUUID().toString();
            }
            powerStorage.setItemEx(context, "USER_DEVICE_ID", deviceId);
        }
        return deviceId;
    }

    @JavascriptInterface
    public void dial(int key, String phone)
    {
        Activity activity = getActivity(key);
        if (activity == null) {
            return;
        }
        // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
        Uri uri=Uri.parse("tel:"+phone);
        Intent intent=new Intent(Intent.ACTION_DIAL,uri);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void sendSms(int key,String phone,String msg)
    {
        Activity activity = getActivity(key);
        if (activity == null) {
            return;
        }
        // An empty phone opens a generic SMS composer with only the body; otherwise an smsto: URI
        // addresses the recipient.
        if("".equals(phone)){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("sms_body", msg);
            intent.setType("vnd.android-dir/mms-sms");
            activity.startActivity(intent);
        }else{
            Uri smsToUrl = Uri.parse("smsto:"+phone);

            Intent intent=new Intent(Intent.ACTION_SENDTO,smsToUrl);
            intent.putExtra("sms_body", msg);
            activity.startActivity(intent);
        }

    }

    @JavascriptInterface
    public void openUrl(int key, String url)
    {
        Activity activity = getActivity(key);
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Uri.parse does not validate the string. If no app handles the URI, startActivity throws
        // ActivityNotFoundException.
        Uri contentUrl = Uri.parse(url);
        intent.setData(contentUrl);
        activity.startActivity(intent);
    }
    @JavascriptInterface
    public void regPushUser(int key, String sDeviceID)
    {
        Log.e("JPush", sDeviceID);

    }
    @JavascriptInterface
    public void unRegPushUser(int key)
    {
    }

    /**
     * Both calendar methods request these calendar permissions together with the storage group.
     */
    private String[] permissions = new String[]{
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };

    @JavascriptInterface
    public void addCalendarEvent(int key, final String title, final String description, final String reminderTime,
                                 final int previousDate,final String callback)
    {
        final WindowActivity activity = (WindowActivity)getActivity(key);
        if(activity == null){
            return ;
        }

        // The page's callback receives a single number. It gets the code from
        // CalendarReminderUtils on success, -5 if parsing or adding throws, and -6 when permission
        // is denied.
        XXPermissions.with(activity)
                .permission(permissions)//申请日历权限
                .permission(Permission.Group.STORAGE)//申请读取存储卡
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        try {
                            // reminderTime must be a decimal long in milliseconds; a value such as
                            // "abc" throws NumberFormatException and yields -5.
                            long reminderMillis = Long.valueOf(reminderTime);
                            int code = CalendarReminderUtils.addCalendarEvent(activity, title, description, reminderMillis, previousDate);
                            activity.execScript(callback + "("+code+")");
                        }catch (Exception err){
                            err.printStackTrace();
                            activity.execScript(callback + "(-5)");
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        activity.execScript(callback + "(-6)");
                    }
                });

    }

    @JavascriptInterface
    public void deleteCalendarEvent(int key, final String title, final String callback)
    {
        final WindowActivity activity = (WindowActivity)getActivity(key);
        if(activity == null){
            return ;
        }

        XXPermissions.with(activity)
                .permission(permissions)//申请日历权限
                .permission(Permission.Group.STORAGE)//申请读取存储卡
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        // Unlike the add path, there is no try/catch here, so an exception is not
                        // turned into a callback code.
                        int code = CalendarReminderUtils.deleteCalendarEvent(activity, title);
                        activity.execScript(callback + "("+code+")");
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        activity.execScript(callback + "(-6)");
                    }
                });

    }

    @JavascriptInterface
    public String getPlatform(int key)
    {
        // Returns the constant "1" whatever the key.
        return "1";
    }
}

/*
 * Collects device-environment data through a native command interface, encrypts it, posts it to a
 * server and hands the decrypted server answer back to a caller as a JSON string. initEnv stores
 * the context, app id and server in static fields, initializes the native layer and, on a new
 * thread, sends native command 0 and sets up a crash handler. reportDeviceEnvInfo then starts one
 * DevIdAsyncTask per call. The task merges the caller's extra JSON with the launch time, encrypts
 * it natively, POSTs it to the server's "/mapi" path and decrypts the "response_body" natively.
 * DeviceEnvCallback receives onStart, then onResult, then onFinish, with an optional timer that
 * can deliver a timeout result instead.
 */
package com.dorvotra.powerapp.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.xindun.sdk.ApiNative;
import com.xindun.sdk.dfs.CrashHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated.
 */
public final class ApiWrapperForMtdNoVirus {

    /**
     * 成功
     */
    public static final int RET_SUCCESS = 0;
    /**
     * 坏的参数
     */
    public static final int ERR_BADPARAM = -5001;
    /**
     * 未知错误
     */
    public static final int ERR_UNKNOW = -1;

    /**
     * 请求异常
     */
    public static final int ERR_NO_NETWORK = -5004;
    /**
     * Only a server reply whose "status" equals 1000 and that carries "response_body" is decrypted
     * in doInBackground; any other status is passed through as the error.
     */
    public static final int RET_SUCCESS_RESPONSE = 1000;

    /**
     * objToMap reports this as the string "-5200" under "status" when the native result is null,
     * empty or cannot be parsed, so the task never sees a missing status.
     */
    public static final int CANNOT_FIND_STATUS_ERROR = -5200;

    private static final String VERSION = "010806000";//版本号

    private static final String KEY_DEVID = "devid";
    private static final String KEY_ERR = "error";

    /**
     * Public and not final, so other code can reassign it. 0x7000 sets bits 12, 13 and 14, the
     * same bits as FILTER_WEBVIEWINFO, FILTER_WEBFPINFO and FILTER_BEHAVIOR.
     */
    public static int FILTER_DEFAULT = 0x7000; // 默认不上传应用列表，web信息，文件系统信息
    private static final int FILTER_BEHAVIOR = 1 << 14; // 是否上报行为数据
    private static final int FILTER_WEBVIEWINFO = 1 << 12;
    private static final int FILTER_WEBFPINFO = 1 << 13;
    private static final int FILTER_FSINFO = 1 << 10; // 是否上报存储信息
    private static final int FILTER_SYSFILELENS = 1 << 7; // 是否上报文件大小
    private static final int FILTER_SYSFILES = 1 << 6; // 是否上报路径
    private static final int FILTER_SYSPROPS = 1 << 5; // 是否上报属性
    private static final int FILTER_SENSORS = 1 << 3; // 是否上报传感器信息
    private static final int FILTER_LINKED_FILES = 1 << 2; // 是否上报fs信息
    private static final int FILTER_WEBINFO = 1 << 1; // 是否上报web信息
    private static final int FILTER_APPLIST = 1 << 0; // 是否上报应用列表

    /**
     * Worked value: bits 0-3 give 0xF, bits 5-7 give 0xE0, bit 10 gives 0x400 and bits 12-14 give
     * 0x7000, so FILTER_SMALL is 0x74EF (29935). It contains every bit of FILTER_DEFAULT.
     */
    public static final int FILTER_SMALL = FILTER_BEHAVIOR
            | FILTER_WEBVIEWINFO
            | FILTER_WEBFPINFO
            | FILTER_FSINFO
            | FILTER_SYSFILELENS
            | FILTER_SYSFILES
            | FILTER_SYSPROPS
            | FILTER_SENSORS
            | FILTER_LINKED_FILES
            | FILTER_WEBINFO
            | FILTER_APPLIST;

    // 危险权限
    private static final int FILTER_PERMISSION_READ_PHONE = 1 << 29;
    private static final int FILTER_PERMISSION_LOCATION = 1 << 26;
    private static final int FILTER_PERMISSION_WIFI_STATE = 1 << 28;
    private static final int FILTER_PERMISSION_BLUETOOTH = 1 << 27;
    private static final int FILTER_PERMISSION_DANGEROUS = FILTER_PERMISSION_READ_PHONE
            | FILTER_PERMISSION_LOCATION
            | FILTER_PERMISSION_WIFI_STATE
            | FILTER_PERMISSION_BLUETOOTH;

    /**
     * Set once by initEnv and read by postDeviceEnvInfo. A report made before initEnv fails the
     * null check there.
     */
    private static String mAppId;
    private static String mMtdServer;
    private static Context mContext;
    /**
     * Read by each task when it starts encrypting, so a setFilter call affects later reports and
     * not one already past that point.
     */
    private static int mFilter = FILTER_DEFAULT;
    /**
     * Captured in initEnv and added to every report as the string field "appLaunchTime" by
     * genTempJson.
     */
    private static long mAppLaunchTime;

    private static boolean isInitEnv = false;
    private static boolean isSetUpTimeOut;
    /**
     * Used only while isSetUpTimeOut is true. That flag starts false, so the 10-second default has
     * no effect until setTimeOut is given a positive value.
     */
    private static long API_TIMEOUT_MILLIS = 10 * 1000;

    /**
     * For one report the calls come in the order onStart, onResult, onFinish on the main thread.
     * On timeout, TimeOutRunnable supplies onResult and onFinish instead of the task.
     */
    public interface DeviceEnvCallback {
        void onStart();

        void onResult(String value);

        void onFinish();
    }

    private ApiWrapperForMtdNoVirus() {
    }

    /**
     * Synchronized, and it returns at once on any later call, even when that call passes a
     * different app id or server. A null context throws, but a null appId is stored and only fails
     * later in postDeviceEnvInfo.
     */
    public static synchronized void initEnv(final Context context, final String appId, final String server) {

        if (isInitEnv) return;

        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        mContext = context;
        mAppId = appId;
        mMtdServer = server;


        mAppLaunchTime = System.currentTimeMillis();
        ApiNative.nativeInit();
        // Set before the thread starts, so that a second call made meanwhile doesn't init again.
        isInitEnv = true;
        // Native command 0 and the crash-handler setup run off the caller's thread, so initEnv
        // returns before they finish. Their result is only logged.
        new Thread(new Runnable() {

            @Override
            public void run() {
                processCmd(0, context, new String[]{null, null});
                CrashHandler crashHandler = CrashHandler.getInstance();
                if (crashHandler.init(context, appId, server + "/crash_report")) {
                    Log.e("result", "yes");
                } else {
                    Log.e("result", "no");
                }
            }
        }).start();
    }


    /**
     * 获取加密数据
     *
     * @param extInfo 附加信息（json）
     * @param callback 结果回调
     */
    public static void reportDeviceEnvInfo(String extInfo, DeviceEnvCallback callback) {
        postDeviceEnvInfo(extInfo, callback);
    }

    /**
     * Checks run on the calling thread and throw IllegalArgumentException before any task starts
     * or any callback is invoked.
     */
    private static void postDeviceEnvInfo(String extInfo, DeviceEnvCallback callback) {

        if (callback == null) {
            throw new IllegalArgumentException("devidCallback can not be null");
        }

        if (mContext == null || mAppId == null) {
            throw new IllegalArgumentException("Please call the initEnv method first.");
        }

        DevIdAsyncTask devidAsyncTask = new DevIdAsyncTask(callback);
        devidAsyncTask.init(mContext, mAppId, extInfo);
        devidAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMtdServer + "/mapi");
    }

    /**
     * Zero turns the timeout off and keeps the previous duration; a positive value turns it on
     * with that duration. It applies to tasks that reach doInBackground afterwards.
     */
    public static void setTimeOut(long timeoutMillis) {
        if (timeoutMillis < 0)
            throw new IllegalArgumentException("timeMillis cannot be less than 0");
        if (timeoutMillis == 0) {
            isSetUpTimeOut = false;
            return;
        }
        isSetUpTimeOut = true;
        API_TIMEOUT_MILLIS = timeoutMillis;
    }

    /**
     * 拼json
     *
     * @param jsons
     * @return json
     */
    private static String mergeJson(String... jsons) {
        // Combines JSON objects into one, with later inputs overwriting earlier ones on equal
        // keys. Nulls, invalid strings and arrays are skipped. If nothing usable is given, or a
        // JSONException occurs, the result is "{}".
        JSONObject jsonObject = null;
        String jsonString = "{}";//默认为空json
        try {
            jsonObject = new JSONObject();
            for (int i = 0; i < jsons.length; i++) {
                // a JSON array is valid but has no keys to merge
                if (jsons[i] == null || !isJSONValid(jsons[i]) || !jsons[i].trim().startsWith("{")) {
                    continue;
                }
                JSONObject js = new JSONObject(jsons[i]);
                for (Iterator it = js.keys(); it.hasNext(); ) {
                    final String key = (String) it.next();
                    // Example: merging {"a":1,"appLaunchTime":"x"} with genTempJson() keeps "a"
                    // and replaces "appLaunchTime" with the real launch time, because genTempJson
                    // is passed last.
                    jsonObject.put(key, js.opt(key));
                }
            }
            jsonString = jsonObject.toString();
        } catch (JSONException jsonEx) {
        }
        return jsonString;
    }

    /**
     * The launch time is stored as a string, not a number, for example
     * "appLaunchTime":"1700000000000".
     */
    private static String genTempJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appLaunchTime", String.valueOf(mAppLaunchTime));
        } catch (JSONException jsonEx) {
        }
        return jsonObject.toString();
    }

    /**
     * Accepts either a JSON object or a JSON array; mergeJson adds its own "{" check because it
     * needs keys.
     */
    private static boolean isJSONValid(String test) {
        if (test == null) {
            return false;
        }
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * 联机加密
     */
    private static Map<String, String> getEncDeviceIdOnline(Context context, String appId,
                                                            String devInfo, String cachedDeviceId, int filter) {
        // Only the application context is passed to native code when a context is available.
        Context appContext = null;
        if (context != null) {
            appContext = context.getApplicationContext();
        } else {
            appContext = context;
        }
        // Command 32789 receives the app id, the merged device JSON, a cached id and the filter as
        // a decimal string. The task always passes null for the cached id. The result is
        // normalized to a map with "status" and "token".
        Object retObj = processCmd(32789, appContext, new String[]{appId, devInfo, cachedDeviceId, Integer.toString(filter)});
        return objToMap(retObj, "token");
    }

    /**
     * 联机解密
     */
    private static Map<String, String> getDecDeviceIdOnline(Context context, String encryptedDeviceId) {
        Context appContext = null;
        if (context != null) {
            appContext = context.getApplicationContext();
        } else {
            appContext = context;
        }
        // Command 32790 takes the server's response_body, and its result is normalized the same
        // way, with the plain payload under "token".
        Object retObj = processCmd(32790, appContext, new String[]{encryptedDeviceId});
        return objToMap(retObj, "token");
    }

    /**
     * Normalizes the native result into a status/value map. A HashMap is returned as it is, a
     * string shaped like JSON is flattened key by key, and any other string is split on '@'
     * characters found in its first 16 characters.
     */
    private static HashMap<String, String> objToMap(Object retObj, String valueKey) {
        HashMap<String, String> result = new HashMap<>();
        if (retObj == null) {
            result.put("status", String.valueOf(CANNOT_FIND_STATUS_ERROR));
            return result;
        }
        if (retObj instanceof HashMap)
            return (HashMap) retObj;
        if (checkFormatJson(retObj.toString())) {
            String post2Json = retObj.toString();
            if (post2Json == null || post2Json.isEmpty()) {
                result.put("status", String.valueOf(CANNOT_FIND_STATUS_ERROR));
                return result;
            }
            try {
                JSONObject jsonObject = new JSONObject(post2Json);
                for (Iterator it = jsonObject.keys(); it.hasNext(); ) {
                    final String key = (String) it.next();
                    result.put(key, jsonObject.optString(key));
                }
            } catch (Exception ex) {
                result.put("status", String.valueOf(CANNOT_FIND_STATUS_ERROR));
            }
        } else {
            valueKey = valueKey == null || valueKey.trim().isEmpty() ? "token" : valueKey;
            String post2String = retObj.toString();
            if (post2String == null || post2String.isEmpty()) {
                result.put("status", String.valueOf(CANNOT_FIND_STATUS_ERROR));
                return result;
            }
            try {
                int length = post2String.length();
                // Only '@' within the first 16 characters counts, so a payload that contains '@'
                // further along is not mistaken for a separator.
                String split_str = post2String.substring(0, length > 16 ? 16 : length);
                int index1 = split_str.indexOf('@');
                // No '@', or '@' at position 0, means success. For example, "abc" gives status "0"
                // and token "abc", and "@abc" gives status "0" and token "@abc".
                if (index1 <= 0) {
                    result.put("status", "0");
                    result.put(valueKey, post2String);
                } else {
                    // Example: "-3@x@payload" gives status "-3" and token "payload". "7@payload"
                    // has no second '@' and gives status "7" and token "payload".
                    int index2 = split_str.indexOf('@', index1 + 1);
                    if (index1 > 0 && index2 > 0) {
                        result.put("status", post2String.substring(0, index1));
                        result.put(valueKey, post2String.substring(index2 + 1));
                    } else {
                        result.put("status", post2String.substring(0, index1));
                        result.put(valueKey, post2String.substring(index1 + 1));
                    }
                }
            } catch (Exception ex) {
                result.put("status", String.valueOf(CANNOT_FIND_STATUS_ERROR));
            }
        }

        return result;
    }

    /**
     * Checks only the shape: after trimming, the text must begin with '{' and end with '}', or
     * begin with '[' and end with ']'. The content is not parsed here.
     */
    private static boolean checkFormatJson(String post2String) {
        if (post2String == null)
            return false;
        String str = post2String.trim();
        if (str == null || str.isEmpty())
            return false;

        int length = str.length();
        char b = '}';
        if (str.charAt(0) != '{') {
            if (str.charAt(0) != '[') {
                return false;
            } else {
                b = ']';
            }
        }
        if (str.charAt(length - 1) == b)
            return true;

        return false;
    }

    /**
     * 设置上传数据的filter
     */
    public static void setFilter(int filter) {
        // Stores a raw bitmask with no validation. MTDService maps 0 and 1 to the presets and
        // passes other values through.
        mFilter = filter;
    }

    public static void setAlgorithm(Context context, String algorithm) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        // The same algorithm string is sent to native command 9 and then to command 7, in that
        // order.
        processCmd(9, context.getApplicationContext(), new String[]{algorithm});
        processCmd(7, context.getApplicationContext(), new String[]{algorithm});
    }

    private final static Object processCmd(int cmdId, Context context, Object[] params) {
        // All native access in this class goes through this single delegate.
        return ApiNative.processCmd(cmdId, context, params);
    }

    /**
     * A minimal HTTP POST helper. It reports every failure as a null return rather than an
     * exception.
     */
    private static final class DeviceIdHttp {

        private static int CONN_TIME = 8000; // 连接时间
        private static int READ_TIME = 10000;

        /**
         * Returns the response body only for HTTP 200. Blank URLs, empty bodies, unsupported
         * schemes, other status codes and exceptions all return null, which the task reports as
         * ERR_NO_NETWORK.
         */
        public static String postJsonData(String apiUrl, String postData) {
            String responseData = null;
            if (apiUrl == null || apiUrl.trim().isEmpty() || postData == null || postData.isEmpty()) {
                return null;
            }
            HttpURLConnection connection = null;
            OutputStream dos = null;
            try {
                connection = getConnection(apiUrl);
                if (connection == null) {
                    return null;
                }
                // String.getBytes() uses the platform default charset.
                byte[] data = postData.getBytes();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setConnectTimeout(CONN_TIME);
                connection.setReadTimeout(READ_TIME);
                // A chunk length of 0 asks for the default chunk size, so the body is streamed
                // without a Content-Length header.
                connection.setChunkedStreamingMode(0);
                connection.setRequestMethod("POST");
                dos = connection.getOutputStream();
                dos.write(data);
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String s = null;
                    // readLine removes line breaks, so a multi-line body is joined into one string
                    // with no separators.
                    while ((s = reader.readLine()) != null) {
                        builder.append(s);
                    }
                    responseData = builder.toString();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The output stream is closed and the connection disconnected on every path,
                // including early failures after the connection was opened.
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return responseData;
        }

        public static HttpURLConnection getConnection(String uri) {
            HttpURLConnection connection = null;
            if (uri == null || !(uri.startsWith("http://") || uri.startsWith("https://"))) {
                return null;
            }
            try {
                URL url = new URL(uri);
                if (uri.startsWith("http://")) {
                    connection = (HttpURLConnection) url.openConnection();
                } else {
                    connection = (HttpsURLConnection) url.openConnection();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return connection;
        }
    }


    /**
     * Each report uses a new task, because an AsyncTask can be executed only once. init must be
     * called before executeOnExecutor so that doInBackground sees the context, app id and extra
     * info.
     */
    private static final class DevIdAsyncTask extends AsyncTask<String, Integer, String> {

        private DeviceEnvCallback deviceEnvCallback;
        private String appid;
        private String extInfo;
        private Handler mTimeOutHandler;
        private TimeOutRunnable timeOutRunnable;
        private Context context;

        public DevIdAsyncTask(DeviceEnvCallback callback) {
            this.deviceEnvCallback = callback;
        }

        private void init(Context context, String appid, String extInfo) {
            this.context = context;
            this.appid = appid;
            this.extInfo = extInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so onStart always comes before any
            // result or timeout callback.
            deviceEnvCallback.onStart();
        }

        @Override
        protected String doInBackground(String... params) {
            // The timer is posted to the main looper. If it fires first, it cancels this task and
            // reports the timeout itself.
            if (isSetUpTimeOut) {
                mTimeOutHandler = new Handler(Looper.getMainLooper());
                timeOutRunnable = new TimeOutRunnable(this, deviceEnvCallback);
                mTimeOutHandler.postDelayed(timeOutRunnable, API_TIMEOUT_MILLIS);
            }

            JSONObject resultJson = new JSONObject();
            try {
                // Cancellation is checked before encryption, before the POST and after it. A
                // cancelled task returns {"error":-5004,"devid":""}, though AsyncTask then calls
                // onCancelled instead of onPostExecute.
                if (isCancelled()) {
                    resultJson.put(KEY_ERR, ERR_NO_NETWORK);
                    resultJson.put(KEY_DEVID, "");
                    return resultJson.toString();
                }
                // Replaces the field with the merged JSON, so the extra info sent always includes
                // appLaunchTime. Caller input that is not a JSON object is dropped.
                if (TextUtils.isEmpty(extInfo)) {
                    extInfo = mergeJson(
                            genTempJson()
                    );
                } else {
                    extInfo = mergeJson(
                            extInfo,
                            genTempJson()
                    );
                }

                Map<String, String> postInfoResultMap = getEncDeviceIdOnline(context, appid, extInfo, null, mFilter);
                // Any status other than the string "0" stops the report. The status string is
                // copied into "error", for example {"error":"-5200","devid":""}.
                if (!"0".equals(postInfoResultMap.get("status"))) {
                    resultJson.put(KEY_ERR, postInfoResultMap.get("status"));
                    resultJson.put(KEY_DEVID, "");
                    return resultJson.toString();
                }

                JSONObject postJsonObj = new JSONObject();
                // The encrypted token is sent as {"params":"<token>"}.
                postJsonObj.put("params", postInfoResultMap.get("token")); // device_id post给服务器

                if (isCancelled()) {
                    resultJson.put(KEY_ERR, ERR_NO_NETWORK);
                    resultJson.put(KEY_DEVID, "");
                    return resultJson.toString();
                }
                // params[0] is the server URL plus "/mapi" supplied by postDeviceEnvInfo.
                String result = DeviceIdHttp.postJsonData(params[0], postJsonObj.toString());
                if (isCancelled()) {
                    resultJson.put(KEY_ERR, ERR_NO_NETWORK);
                    resultJson.put(KEY_DEVID, "");
                    return resultJson.toString();
                }
                if (TextUtils.isEmpty(result)) {
                    resultJson.put(KEY_ERR, ERR_NO_NETWORK);
                    resultJson.put(KEY_DEVID, "");
                    return resultJson.toString();
                }

                JSONObject jsonObject = new JSONObject(result);
                // optInt returns 0 when "status" is missing or not numeric, so such a reply goes
                // to the error branch as error 0.
                int status = jsonObject.optInt("status");
                // A reply with status 1000 but no "response_body" also takes the error branch and
                // reports error 1000.
                if (status == RET_SUCCESS_RESPONSE && jsonObject.has("response_body")) { // 联机有数据返回

                    Map<String, String> decodeResultMap = getDecDeviceIdOnline(context, jsonObject.getString("response_body"));
                    if (!"0".equals(decodeResultMap.get("status"))) {
                        resultJson.put(KEY_ERR, decodeResultMap.get("status"));
                        resultJson.put(KEY_DEVID, "");
                        return resultJson.toString();
                    }
                    // The decrypted token must itself be a JSON object. Its fields are returned
                    // with "error":0 added; otherwise parsing throws and the catch below applies.
                    JSONObject tokenJson = new JSONObject(decodeResultMap.get("token"));
                    tokenJson.put(KEY_ERR, RET_SUCCESS);
                    return tokenJson.toString();

                } else {
                    // 联机有误
                    resultJson.put(KEY_ERR, status);
                    resultJson.put(KEY_DEVID, "");
                    return resultJson.toString();
                }

            } catch (Exception jsonEx) {
                jsonEx.printStackTrace();
                // Any exception, including malformed server JSON, is reported as error -1 with the
                // exception text quoted as a JSON string under "msg".
                return "{\"error\":" + ERR_UNKNOW + ",\"msg\":" + JSONObject.quote(jsonEx.toString()) + "}";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Removing the pending timer makes sure a completed task does not also deliver a
            // timeout result.
            if (mTimeOutHandler != null && timeOutRunnable != null)
                mTimeOutHandler.removeCallbacks(timeOutRunnable);
            deviceEnvCallback.onResult(result);
            deviceEnvCallback.onFinish();
            // Clearing the handler after delivery drops the task's reference to it.
            mTimeOutHandler = null;
        }

        @Override
        protected void onCancelled() {
            // After cancellation onPostExecute is not called, so no callback is sent from here;
            // the timeout path has already reported.
            super.onCancelled();
            mTimeOutHandler = null;
        }
    }

    /**
     * Runs on the main thread when the timeout expires. It cancels the task with interruption and
     * reports {"error":-5004,"devid":""} through the same callback.
     */
    private static class TimeOutRunnable implements Runnable {
        private DevIdAsyncTask devIdAsyncTask;
        private DeviceEnvCallback deviceEnvCallback;


        public TimeOutRunnable(DevIdAsyncTask devIdAsyncTask, DeviceEnvCallback callback) {
            this.devIdAsyncTask = devIdAsyncTask;
            this.deviceEnvCallback = callback;
        }

        @Override
        public void run() {
            // Cancelling first makes the later isCancelled checks in doInBackground stop, and
            // AsyncTask will not call onPostExecute.
            devIdAsyncTask.cancel(true);
            deviceEnvCallback.onResult("{\"error\":" + ERR_NO_NETWORK + ",\"devid\":\"\"" + "}");
            deviceEnvCallback.onFinish();
        }
    }

}

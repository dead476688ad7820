package com.xindun.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Stand-in for the device-risk SDK's native bridge (the SDK can't be had here), with the commands
 * that ApiWrapperForMtdNoVirus sends. Each answer is a map with "status" ("0" for success) and,
 * where there is one, "token", as the wrapper's objToMap reads it. The token that the server gets
 * is the Base64 JSON of the request and of what the device shows.
 */
public final class ApiNative {

    public static final int CMD_START = 0;
    public static final int CMD_SET_ALGORITHM = 7;
    public static final int CMD_SET_ALGORITHM_EX = 9;
    public static final int CMD_ENCRYPT = 32789;
    public static final int CMD_DECRYPT = 32790;
    private static final String ERR_BADPARAM = "-5001";
    private static final String ERR_NOT_INITIALIZED = "-1";

    private static boolean initialized;
    private static String algorithm = "";

    private ApiNative() {
    }

    public static synchronized void nativeInit() {
        initialized = true;
    }

    public static synchronized Object processCmd(int cmd, Context context, Object[] params) {
        HashMap<String, String> answer = new HashMap<>();
        if (!initialized) {
            answer.put("status", ERR_NOT_INITIALIZED);
            return answer;
        }
        try {
            switch (cmd) {
                case CMD_START:
                    break;
                case CMD_SET_ALGORITHM:
                case CMD_SET_ALGORITHM_EX:
                    algorithm = String.valueOf(params[0]);
                    break;
                case CMD_ENCRYPT:
                    answer.put("token", encrypt(context, params));
                    break;
                case CMD_DECRYPT:
                    String body = new String(Base64.decode((String) params[0], Base64.NO_WRAP), StandardCharsets.UTF_8);
                    if (!new JSONObject(body).has("devid")) {
                        throw new IllegalArgumentException("no device id");
                    }
                    answer.put("token", body);
                    break;
                default:
                    throw new IllegalArgumentException("unknown command " + cmd);
            }
            answer.put("status", "0");
        } catch (Exception e) {
            answer.clear();
            answer.put("status", ERR_BADPARAM);
        }
        return answer;
    }

    /**
     * params: appId, the device info JSON, the cached device id, the filter.
     */
    private static String encrypt(Context context, Object[] params) throws Exception {
        JSONObject device = new JSONObject();
        device.put("brand", Build.BRAND);
        device.put("model", Build.MODEL);
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("fingerprint", Build.FINGERPRINT);
        device.put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        JSONObject token = new JSONObject();
        token.put("appId", params[0]);
        token.put("info", new JSONObject((String) params[1]));
        token.put("cachedId", params[2] == null ? "" : params[2]);
        token.put("filter", Integer.parseInt((String) params[3]));
        token.put("algorithm", algorithm);
        token.put("device", device);
        return Base64.encodeToString(token.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}

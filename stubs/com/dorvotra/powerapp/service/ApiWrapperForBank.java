package com.dorvotra.powerapp.service;

import android.app.Application;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain stand-in for the wrapper of the MFA (sign-in) SDK, which can't be had and, as a sign-in
 * service, is not rebuilt here. No user is ever initialized, and each call that would talk to the
 * SDK answers a result saying that it stands in, so that MFAService runs.
 */
public final class ApiWrapperForBank {

    public static final int ERR_STAND_IN = -1;

    private ApiWrapperForBank() {
    }

    public static void initEnv(Application application, String appId, String apiUrl, String msgName) {
    }

    public static boolean isUserInitialized(Context context, String userId) {
        return false;
    }

    public static void deactivateUser(Context context, String userId) {
    }

    public static Map<String, Object> initByServerTokenGetTokenA(Context context, String serverToken) {
        return standIn("initByServerTokenGetTokenA");
    }

    public static Map<String, Object> initByServerTokenFinish(Context context, String serverToken, String tokenB) {
        return standIn("initByServerTokenFinish");
    }

    public static Map<String, Object> initByAuthcodeGetRequestToken(Context context, String authcode) {
        return standIn("initByAuthcodeGetRequestToken");
    }

    public static Map<String, Object> initByAuthcodeGetVerificationToken(Context context, String authcode, String requestToken) {
        return standIn("initByAuthcodeGetVerificationToken");
    }

    public static Map<String, Object> initByAuthcodeFinish(Context context, String authcode, String verificationToken) {
        return standIn("initByAuthcodeFinish");
    }

    public static Map<String, Object> getEncryptedTransactionInfo(Context context, String appId, String signData) {
        return standIn("getEncryptedTransactionInfo");
    }

    private static Map<String, Object> standIn(String call) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", ERR_STAND_IN);
        result.put("msg", call + ": the MFA SDK is a stand-in here");
        return result;
    }
}

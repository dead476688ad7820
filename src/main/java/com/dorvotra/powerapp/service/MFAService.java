/*
 * Exposes multi-factor authentication steps to WebView JavaScript. Each method finds the Activity
 * for a page id and forwards to ApiWrapperForBank. Methods that return results serialize them to
 * JSON strings with fastjson. When the page's Activity cannot be found, a call does nothing or
 * returns "" or false.
 */
package com.dorvotra.powerapp.service;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.dorvotra.powerapp.core.BaseService;

public class MFAService extends BaseService {

    /**
     * 初始化环境
     *
     * @param appId  业务id
     * @param apiUrl 服务器地址
     */
    @JavascriptInterface
    public void initEnv(int pageId, String appId, String apiUrl, String msgName) {
        Activity activity = getActivity(pageId);
        if (activity == null) {
            return;
        }
        // Unlike the other methods, this one passes the Application object, not
        // getApplicationContext(), along with an extra msgName argument.
        ApiWrapperForBank.initEnv(activity.getApplication(), appId, apiUrl, msgName);
    }

    /**
     * @return true表示已经存在
     */
    @JavascriptInterface
    public boolean isUserInitialized(int pageId, String userId) {
        Activity activity = getActivity(pageId);
        if (activity == null) {
            return false;
        }
        // Returns false both when the Activity is missing and when the wrapper reports the user is
        // not set up, so script cannot tell these cases apart.
        return ApiWrapperForBank.isUserInitialized(activity.getApplicationContext(), userId);
    }

    /**
     * 删除用户
     */
    @JavascriptInterface
    public void deactivateUser(int pageId, String userId) {
        Activity activity = getActivity(pageId);
        if (activity == null) {
            return;
        }
        ApiWrapperForBank.deactivateUser(activity.getApplicationContext(), userId);
    }

    /**
     * 初始化获取TokenA
     */
    @JavascriptInterface
    public String initByServerTokenGetTokenA(int pageId, String serverToken) {
        Activity activity = getActivity(pageId);
        if (activity == null) {
            return "";
        }
        // Returns "" when the Activity is missing, otherwise the JSON form of whatever the wrapper
        // returns. Script must check for both.
        return JSON.toJSONString(ApiWrapperForBank.initByServerTokenGetTokenA(activity.getApplicationContext(), serverToken));
    }

    /**
     * 初始化完成
     */
    @JavascriptInterface
    public String initByServerTokenFinish(int pageId, String serverToken, String tokenB) {
        Activity activity = getActivity(pageId);
        if (activity == null) {
            return "";
        }
        // Takes the tokenB value as an argument, so the page supplies it between this call and
        // initByServerTokenGetTokenA.
        return JSON.toJSONString(ApiWrapperForBank.initByServerTokenFinish(activity.getApplicationContext(), serverToken, tokenB));
    }

    /**
     * 通过授权码获取requestToken
     */
    @JavascriptInterface
    public String initByAuthcodeGetRequestToken(int pageId, String authcode) {
        Activity activity = getActivity(pageId);
        if (activity == null) {
            return "";
        }
        return JSON.toJSONString(ApiWrapperForBank.initByAuthcodeGetRequestToken(activity.getApplicationContext(), authcode));
    }

    /**
     * 通过授权码获取verificationToken
     */
    @JavascriptInterface
    public String initByAuthcodeGetVerificationToken(int pageId, String authcode, String requestToken) {
        Activity activity = getActivity(pageId);
        if (activity == null) {
            return "";
        }
        // Takes a requestToken argument, so the page passes in the value from the previous
        // authcode step.
        return JSON.toJSONString(ApiWrapperForBank.initByAuthcodeGetVerificationToken(activity.getApplicationContext(), authcode, requestToken));
    }

    /**
     * 通过授权码完成初始化
     */
    @JavascriptInterface
    public String initByAuthcodeFinish(int pageId, String authcode, String verificationToken) {
        Activity activity = getActivity(pageId);
        if (activity == null) {
            return "";
        }
        // Takes the verificationToken from initByAuthcodeGetVerificationToken together with the
        // same authcode.
        return JSON.toJSONString(ApiWrapperForBank.initByAuthcodeFinish(activity.getApplicationContext(), authcode, verificationToken));
    }

    /**
     * 计算加密数据和授权凭证
     */
    @JavascriptInterface
    public String getEncryptedTransactionInfo(int pageId, String appId, String signData) {
        Activity activity = getActivity(pageId);
        if (activity == null) {
            return "";
        }
        // Serialized the same way as the init steps, so a missing Activity gives "" rather than a
        // JSON value.
        return JSON.toJSONString(ApiWrapperForBank.getEncryptedTransactionInfo(activity.getApplicationContext(), appId, signData));
    }
}

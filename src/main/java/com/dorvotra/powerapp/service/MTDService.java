/*
 * Bridges device-environment reporting from WebView JavaScript to ApiWrapperForMtdNoVirus. Results
 * are delivered by running a named JavaScript function in the page's window. initEnv must run
 * before reportDeviceEnvInfo, or the wrapper throws IllegalArgumentException. setTimeOut,
 * setAlgorithm and setFilter change shared static wrapper state that every page uses.
 */
package com.dorvotra.powerapp.service;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

public class MTDService extends BaseService {

    /**
     * 初始化环境
     */
    @JavascriptInterface
    public void initEnv(int pageId, String appId, String server) {
        Activity activity = getActivity(pageId);
        if (activity == null) {
            return;
        }
        // The application context is stored statically by the wrapper, and only the first initEnv
        // call in the process takes effect.
        ApiWrapperForMtdNoVirus.initEnv(activity.getApplicationContext(), appId, server);
    }

    /**
     * 设备环境
     */
    @JavascriptInterface
    public void reportDeviceEnvInfo(int pageId, String extInfo, String callBackJs) {
        // The cast assumes the page's Activity is a WindowActivity. Any other Activity type throws
        // ClassCastException.
        final WindowActivity activity = (WindowActivity) getActivity(pageId);
        if (activity == null) {
            return;
        }
        ApiWrapperForMtdNoVirus.reportDeviceEnvInfo(extInfo, new ApiWrapperForMtdNoVirus.DeviceEnvCallback() {
            @Override
            public void onStart() {
                // The callback function gets a phase code first: 0 for start, 2 for the result and
                // 1 for finish. For example, callBackJs "onEnv" runs "onEnv(0,0)".
                activity.execScript(callBackJs + "(0,0)");
            }

            @Override
            public void onResult(String value) {
                // The result JSON is put directly into the script as an object literal, for
                // example onEnv(2,{"error":0,...}), so callBackJs must name a function that takes
                // two arguments.
                activity.execScript(callBackJs + "(2," + value + ")");
            }

            @Override
            public void onFinish() {
                activity.execScript(callBackJs + "(1,0)");
            }
        });
    }
    /**
     * 设置超时时间
     *
     * @param timeoutMillis 超时时间
     */
    @JavascriptInterface
    public void setTimeOut(long timeoutMillis) {
        // Needs no page. Zero disables the timer, a positive value sets it, and a negative value
        // makes the wrapper throw IllegalArgumentException.
        ApiWrapperForMtdNoVirus.setTimeOut(timeoutMillis);
    }
    /**
     * 设置加密算法
     */
    @JavascriptInterface
    public void setAlgorithm(int pageId, String algorithm) {
        Activity activity = getActivity(pageId);
        if (activity == null) {
            return;
        }
        ApiWrapperForMtdNoVirus.setAlgorithm(activity.getApplicationContext(), algorithm);
    }

    /**
     * 设置过滤条件
     *
     * @param filter 0-FILTER_DEFAULT,1-FILTER_SMALL
     */
    @JavascriptInterface
    public void setFilter(int filter) {
        // Only 0 and 1 are mapped to presets. Any other value, for example 8, is passed through
        // unchanged as a raw bitmask.
        switch (filter) {
            case 0:
                filter = ApiWrapperForMtdNoVirus.FILTER_DEFAULT;
                break;
            case 1:
                filter = ApiWrapperForMtdNoVirus.FILTER_SMALL;
                break;
        }
        ApiWrapperForMtdNoVirus.setFilter(filter);
    }
}

package com.dorvotra.powerapp.service;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

public class PowerWindow extends BaseService {

    /**
     * Opens a new window with that winid on url, from the window key. The two ints are not used.
     */
    @JavascriptInterface
    public void open(int key, String winId, String url, int arg1, int arg2) {
        Activity activity = getActivity(key);
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, WindowActivity.class);
        intent.putExtra(AppDefine.WINID, winId);
        intent.putExtra(AppDefine.WINURL, url);
        activity.startActivity(intent);
    }
}

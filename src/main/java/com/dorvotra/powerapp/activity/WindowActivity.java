/*
 * Hosts one page in a WebView, with every service from the PowerServiceManager exposed to its
 * JavaScript as an object under its map key. When a splash URL is given, a splash image covers the
 * page until a page finishes loading. Each window registers with the manager in onCreate and
 * unregisters in onDestroy, so other windows can find it by winid and run script in it through
 * execScript. Script always goes through runOnUiThread, because WebView calls belong on the UI
 * thread.
 */
package com.dorvotra.powerapp.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.core.PowerServiceManager;

import java.util.Map;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * A window: a WebView that loads winurl, with every service added as a JavaScript interface under
 * its name. While the page loads, the splash image (splashurl) stays on top.
 */
public class WindowActivity extends SwipeBackActivity {

    private static final String TAG = "WindowActivity";
    private static final String JS_SCHEME = "javascript:";

    private WebView mWebView;
    private String mWinId;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerServiceManager manager = PowerApplication.getInstance().getServiceManagerInstance();
        mWinId = getIntent().getStringExtra(AppDefine.WINID);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Each service is bound before the loadUrl call below, so the page finds objects such as
        // pexWindow or pexStorage from its first load.
        for (Map.Entry<String, BaseService> service : manager.getAllService().entrySet()) {
            mWebView.addJavascriptInterface(service.getValue(), service.getKey());
        }
        FrameLayout root = new FrameLayout(this);
        root.addView(mWebView);
        String splashUrl = getIntent().getStringExtra(AppDefine.SPLAURL);
        if (!TextUtils.isEmpty(splashUrl)) {
            final ImageView splash = new ImageView(this);
            splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(this).load(splashUrl).into(splash);
            // Added after the WebView, so the FrameLayout draws the splash on top of it.
            root.addView(splash);
            // The client is installed only when there is a splash. onPageFinished may fire for
            // later pages too; setting GONE again then changes nothing.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    splash.setVisibility(View.GONE);
                }
            });
        }
        setContentView(root);
        // Registers this window so it can be found by numeric id and by winid; the id returned is
        // not kept here.
        manager.addActivity(this);

        String url = getIntent().getStringExtra(AppDefine.WINURL);
        // A value without "://" is taken as relative and prefixed with BASE_PATH, so "index.html"
        // becomes BASE_PATH + "index.html". The winurl extra must be present.
        mWebView.loadUrl(url.contains("://") ? url : AppDefine.BASE_PATH + url);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the WebView is destroyed, so no lookup by id or winid hands out a
        // window whose WebView is gone.
        PowerApplication.getInstance().getServiceManagerInstance().removeActivity(this);
        mWebView.destroy();
        super.onDestroy();
    }

    public WebView getWebView() {
        return mWebView;
    }

    public String getWinId() {
        return mWinId;
    }

    /**
     * Runs script in this window's page.
     */
    public void execScript(String js) {
        execScript(mWebView, js);
    }

    /**
     * Runs script in the page of the open window with that winid.
     */
    public void execScript(String winId, String js) {
        // Looks the window up through the manager by winid; when no open window has it, the script
        // is dropped without notice.
        WindowActivity activity = PowerApplication.getInstance().getServiceManagerInstance().getActivity(winId);
        if (activity != null) {
            activity.execScript(js);
        }
    }

    /**
     * Runs script, with or without the "javascript:" prefix, in that WebView on the UI thread.
     */
    public void execScript(final WebView webView, String js) {
        Log.d(TAG, "execScript: " + js);
        // Strips the prefix once, so "javascript:foo()" runs as "foo()"; evaluateJavascript takes
        // bare script.
        final String script = js.startsWith(JS_SCHEME) ? js.substring(JS_SCHEME.length()) : js;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}

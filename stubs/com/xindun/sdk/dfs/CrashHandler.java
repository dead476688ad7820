package com.xindun.sdk.dfs;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the device-risk SDK's crash reporter (the SDK can't be had here): an uncaught
 * exception is posted to the report address, then handed to the handler that was there before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();
    private static final int TIMEOUT = 5000;

    private Thread.UncaughtExceptionHandler mPrevious;
    private String mAppId;
    private URL mReportUrl;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * @return whether reporting to that http or https address could be set up
     */
    public synchronized boolean init(Context context, String appId, String reportUrl) {
        URL url;
        try {
            url = new URL(reportUrl);
        } catch (Exception e) {
            return false;
        }
        if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
            return false;
        }
        mAppId = appId;
        mReportUrl = url;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mPrevious = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
        return true;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        try {
            HttpURLConnection connection = (HttpURLConnection) mReportUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("appId=" + mAppId + " thread=" + thread.getName() + "\n" + trace).getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception reportFailed) {
            Log.e("CrashHandler", "report failed", reportFailed);
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, e);
        }
    }
}

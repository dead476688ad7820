package com.dorvotra.powerapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvotra.powerapp.activity.WindowActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests and AppStart share: running the main looper until something shows, reading the
 * texts a screen shows, opening a window and reading the scripts run in the windows.
 */
public final class Screen {

    private static final int TICK = 20;

    private Screen() {
    }

    /**
     * Lets the main looper run, its clock keeping pace with the real one, until the condition holds
     * or 15 s pass.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK));
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Opens a window as PowerWindow does, and lets it show.
     */
    public static WindowActivity openWindow(String winId, String url) {
        return Robolectric.buildActivity(WindowActivity.class, windowIntent(winId, url)).setup().get();
    }

    public static Intent windowIntent(String winId, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), WindowActivity.class)
                .putExtra(AppDefine.WINID, winId).putExtra(AppDefine.WINURL, url);
    }

    /**
     * The service that the window's WebView has under that name.
     */
    @SuppressWarnings("unchecked")
    public static <T> T service(WindowActivity window, String name) {
        return (T) shadowOf(window.getWebView()).getJavascriptInterface(name);
    }

    /**
     * Every script that the windows were given to run, in order.
     */
    public static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WindowActivity")) {
            scripts.add(item.msg.substring("execScript: ".length()));
        }
        return scripts;
    }

    /**
     * The texts of the visible TextViews under view, in order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}

/*
 * Stores strings and flags for the pages in private SharedPreferences files: one file per slot
 * number, named pexStorage plus the number, and a separate pexStorageEx file for callers that pass
 * their own Context. The slot methods use the Context given to init and fall back to the
 * application instance when init was never called. Writes use commit, so each setter blocks until
 * the value is written.
 */
package com.dorvotra.powerapp.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.core.BaseService;

/**
 * Values kept across restarts, in numbered slots; the Ex values are kept apart from the slots.
 */
public class PowerStorage extends BaseService {

    private static final String PREFS = "pexStorage";
    private Context mContext;

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    private SharedPreferences slot(int slot) {
        // Slot 3 maps to the file pexStorage3; any int, negative ones included, names its own
        // file.
        Context context = mContext != null ? mContext : PowerApplication.getInstance();
        return context.getSharedPreferences(PREFS + slot, Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public void setItem(int slot, String key, String value) {
        slot(slot).edit().putString(key, value).commit();
    }

    @JavascriptInterface
    public String getItem(int slot, String key) {
        // A missing key reads as an empty string, never null.
        return slot(slot).getString(key, "");
    }

    /**
     * A flag that was never set reads true.
     */
    @JavascriptInterface
    public boolean getBoolItem(int slot, String key) {
        return slot(slot).getBoolean(key, true);
    }

    @JavascriptInterface
    public void setBoolItem(int slot, String key, boolean value) {
        slot(slot).edit().putBoolean(key, value).commit();
    }

    public String getItemEx(Context context, String key) {
        return context.getSharedPreferences(PREFS + "Ex", Context.MODE_PRIVATE).getString(key, "");
    }

    public void setItemEx(Context context, String key, String value) {
        context.getSharedPreferences(PREFS + "Ex", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}

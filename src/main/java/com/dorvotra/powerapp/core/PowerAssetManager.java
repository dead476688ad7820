package com.dorvotra.powerapp.core;

import android.content.Context;

import java.io.File;

/**
 * The app's run directory, from which the pages run when the run mode isn't 0.
 */
public class PowerAssetManager {

    public static void checkAppRunDir(Context context) {
        File dir = new File(getRunDir(context));
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    public static String getRunDir(Context context) {
        return new File(context.getFilesDir(), "app").getPath() + File.separator;
    }
}

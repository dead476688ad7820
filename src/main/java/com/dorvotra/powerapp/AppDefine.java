/*
 * Holds app-wide settings as static fields, most of them mutable through setters, so any later
 * caller sees the last value written. The fixed key strings are constants. Splash screen layouts,
 * the run mode and the splash URL are stored here without any checks on their values.
 */
package com.dorvotra.powerapp;

import com.dorvotra.yygljar.R;

public class AppDefine {

    /**
     * Starts at the html folder under the packaged assets, and setBasePath replaces it for every
     * later reader.
     */
    public static String BASE_PATH="file:///android_asset/html/";

    public static void setBasePath(String BASE_PATH) {
        AppDefine.BASE_PATH = BASE_PATH;
    }

    public final static String WINID="winid";
    public final static String WINURL="winurl";
    public final static String SPLAURL="splashurl";
    //打包成apk修改这里
    public static String IP ="203.0.113.182:31001";

    //闪屏页图片（bootpage）的查询地址
    public static String BOOTPAGE_URL = "https://bootpage.example/pss-pw-api/web/pw/syscode/getCodeValueListSingle";

    /**
     * Layout resource ids of the splash screens; splash_r_id is stored separately and is not
     * checked against this array.
     */
    public static int[] splashs= new int[]{
            R.layout.splash_new,
            R.layout.splash_2
    };

    private static int splash_r_id;

    public static int getSplash_r_id() {
        return splash_r_id;
    }

    public static void setSplash_r_id(int splash_r_id) {
        AppDefine.splash_r_id = splash_r_id;
    }

    /**
     * Starts at 0, and the setter accepts any int.
     */
    private static int mRunMode=0;

    public static int getmRunMode() {
        return mRunMode;
    }

    public static void setmRunMode(int mRunMode) {
        AppDefine.mRunMode = mRunMode;
    }

    private static String splash_url="";

    public static String getSplash_url() {
        return splash_url;
    }

    public static void setSplash_url(String splash_url) {
        AppDefine.splash_url = splash_url;
    }

    public final static String WIN_TITLE_BAR_COLOR="window_title_bar_color";
    public final static String WIN_PRO_COLOR="window_progress_color";

}

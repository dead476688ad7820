/*
 * Holds one shared application identifier string, readable without creating an instance.
 */
package com.dorvotra.xinjiangbtapp.wxapi;

public class WXConstants {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

}

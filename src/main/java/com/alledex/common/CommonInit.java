/*
 * Turns on redirect following for every HttpURLConnection created afterward, because the setting
 * is static and applies to the whole process.
 */
package com.alledex.common;

import java.net.HttpURLConnection;

/**
 * Sets the default HTTP settings, called before each request made through HttpRequester.
 */
public class CommonInit {

    public static void init() {
        HttpURLConnection.setFollowRedirects(true);
    }
}

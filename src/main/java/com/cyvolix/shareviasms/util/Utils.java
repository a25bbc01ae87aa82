/*
 * Each method reports whether the device's SDK_INT is at least the named platform release. Callers
 * use them to guard APIs added in that release, and a device running a newer release passes every
 * check up to it.
 */
package com.cyvolix.shareviasms.util;

import android.os.Build;

/**
 * Checks of the platform version the app runs on.
 */
public class Utils {

    public static boolean hasHoneyComb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}

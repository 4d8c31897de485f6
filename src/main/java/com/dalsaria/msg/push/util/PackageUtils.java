/*
 * Checks installed packages through PackageManager.
 */
package com.dalsaria.msg.push.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    /** Whether any of the packages is installed. */
    public static boolean isInstalled(Context context, String[] packageNames) {
        for (String packageName : packageNames) {
            try {
                // Names are trimmed, so a comma-split list like "a, b" works; the first installed
                // name returns true, and an empty array gives false.
                context.getPackageManager().getPackageInfo(packageName.trim(), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // try the next
            }
        }
        return false;
    }
}

/*
 * Reads the device model and SDK level, and an app's version code and name, from Build and the
 * package manager. Failed lookups give -1, an empty string or whatever versionName the package
 * reports, possibly null.
 */
package com.dalsaria.recommend.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class DeviceInfo {

    /**
     * 获取app的版本号
     */
    public static int getVersionCode(Context ctx, String pkgName) {
        // -1 marks a failed lookup, such as an unknown package name.
        int version = -1;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkgName, 0);
            version = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取app的版本名称
     */
    public static String getVersionName(Context ctx) {
        String versionName = "";
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取设备的型号
     */
    public static String getModel() {
        String model = android.os.Build.MODEL;
        // An absent or empty model is normalised to "" so callers never get null.
        if (model == null || model.length() <= 0) {
            model = "";
        }
        return model;
    }

    /**
     * 获取系统SDK版本
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

}

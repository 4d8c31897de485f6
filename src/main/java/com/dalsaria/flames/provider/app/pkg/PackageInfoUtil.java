/*
 * Looks up an installed package's PackageInfo through the PackageManager of the application
 * context held by CarpoManager. A package that is not installed yields null, with a printed stack
 * trace, rather than an exception.
 */
package com.dalsaria.flames.provider.app.pkg;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dalsaria.flames.provider.app.CarpoManager;

/**
 * 安装包工具
 */
public final class PackageInfoUtil {
    private static final String TAG = PackageInfoUtil.class.getSimpleName();

    private PackageInfoUtil() {
    }

    /**
     * 查询安装包信息
     *
     * @param packageName 安装包名
     */
    public static PackageInfo queryPackageInfo(String packageName) {
        PackageManager packageManager = CarpoManager.getInstance().getAppContext().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Flags of 0 request only the basic package fields.
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }
}

/*
 * Checks through `PackageInfoUtil` whether a package is installed on the device. It can also
 * compare the installed version code with a given one and return the matching
 * `AppDownloadComb.AppStatus`.
 */
package com.dalsaria.flames.provider.dal.util;

import android.content.pm.PackageInfo;

import com.dalsaria.flames.provider.app.pkg.PackageInfoUtil;
import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadComb;

/**
 * 应用安装状态工具
 */
public final class AppStatusUtil {

    private AppStatusUtil() {
    }

    public static boolean isAppInstalled(String packageName) {
        // An empty or null package name returns false at once, without querying the package
        // manager.
        return !TextUtil.isEmpty(packageName) && PackageInfoUtil.queryPackageInfo(packageName) != null;
    }

    /**
     * 未安装、已安装，或已安装的版本低于versionCode时为可更新
     */
    public static AppDownloadComb.AppStatus getAppStatus(String packageName, int versionCode) {
        // An empty name is handled as not installed without a query. Otherwise the result compares
        // the installed `versionCode` with the one given: installed 3 against 5 gives update,
        // while 5 against 5, or 7 against 5, gives installed.
        PackageInfo packageInfo = TextUtil.isEmpty(packageName) ? null : PackageInfoUtil.queryPackageInfo(packageName);
        if (packageInfo == null) {
            return AppDownloadComb.AppStatus.notInstalled;
        }
        return packageInfo.versionCode < versionCode ? AppDownloadComb.AppStatus.update : AppDownloadComb.AppStatus.installed;
    }
}

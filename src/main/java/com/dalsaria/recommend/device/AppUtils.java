/*
 * Package-manager helpers for listing user-installed apps, starting an app by package name and
 * handing an APK file to the system installer. getInstalledPackageNames uses isUserApp to leave
 * out preinstalled system packages. launchApp falls back from the standard launch intent to a HOME
 * activity in the package. installApk picks a content or file URI by API level, then tries two
 * install intents. Failures are swallowed and end in an empty return, no action or false.
 */
package com.dalsaria.recommend.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用工具
 */
public final class AppUtils {

    /**
     * 获取已经安装的应用的包名集合
     */
    public static List<String> getInstalledPackageNames(Context context) {
        List<String> list = new ArrayList<String>();
        // GET_UNINSTALLED_PACKAGES also returns packages that were removed but kept their data, so
        // such names can appear in the list.
        List<PackageInfo> installList = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (int i = 0, size = installList.size(); i < size; i++) {
            String pn = installList.get(i).packageName;
            if (isUserApp(installList.get(i).applicationInfo)) {
                list.add(pn);
            }
        }
        return list;
    }

    private static boolean isUserApp(ApplicationInfo info) {
        // A system app that has received an update counts as a user app; an untouched system app
        // does not.
        return (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    /**
     * 启动一个app
     */
    public static void launchApp(Context ctx, String pkgName) {
        // The launch intent is null when the package has no launcher activity or is not installed.
        Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(pkgName);

        if (launchIntent != null) {
            ctx.startActivity(launchIntent);
        } else {
            PackageInfo pi = null;
            try {
                // Any exception here, including NameNotFoundException for a missing package,
                // leaves pi null, and the method returns without launching.
                pi = ctx.getPackageManager().getPackageInfo(pkgName, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pi == null) {
                return;
            }

            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_HOME);
            resolveIntent.setPackage(pi.packageName);

            List<ResolveInfo> apps = ctx.getPackageManager().queryIntentActivities(resolveIntent, 0);

            if (apps == null || apps.isEmpty()) {
                return;
            }

            // Only the first matching HOME activity is started.
            ResolveInfo ri = apps.iterator().next();
            if (ri != null) {
                String packageName = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK lets this start from a Context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // 参数1：安装应用的包名  参数2：安装应用的启动Activity类名
                ComponentName cn = new ComponentName(packageName, className);
                intent.setComponent(cn);
                ctx.startActivity(intent);
            }
        }
    }

    /**
     * 安装应用，返回是否已交给安装器
     */
    public static boolean installApk(Context context, String path) {
        try {
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri apkUri;
                    // From Android Q on, a FileProvider content URI is tried whatever the target
                    // SDK. From N to P it is tried only when the app targets N or later, because
                    // file URIs are rejected there for such apps. If getUriForFile throws, for
                    // example when no provider matches the authority packageName +
                    // ".fileprovider", the plain file URI is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            apkUri = FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".fileprovider", file);
                            // The grant flags let the installer open the content URI without
                            // holding storage permission itself.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (Exception e) {
                            apkUri = Uri.fromFile(file);
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
                        try {
                            apkUri = FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".fileprovider", file);
                            // 添加这一句表示对目标应用临时授权该Uri所代表的文件
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (Exception e) {
                            apkUri = Uri.fromFile(file);
                        }
                    } else {
                        apkUri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // ACTION_VIEW is tried first. ACTION_INSTALL_PACKAGE is tried only when no
                    // activity resolves it, and false is returned if neither resolves.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                        return true;
                    } else {
                        intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


}

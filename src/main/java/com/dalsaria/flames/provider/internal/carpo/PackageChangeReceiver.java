/*
 * Turns system package broadcasts into CarpoEvent posts on the EventBus. The constructor builds
 * the matching filter, which the caller passes to registerReceiver. onReceive drops malformed
 * intents and posts UNINSTALL for a real removal. For other actions it posts UPDATE or INSTALL
 * only when the package has a launcher activity.
 */
package com.dalsaria.flames.provider.internal.carpo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dalsaria.flames.provider.support.bus.EventBus;

/**
 * PackageChangeReceiver捕获安装、卸载、更新等事件时推送CarpoEvent事件
 */
public class PackageChangeReceiver extends BroadcastReceiver {
    private IntentFilter filter = new IntentFilter();

    public PackageChangeReceiver() {
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so the filter must name that scheme or
        // none of them would match.
        filter.addDataScheme("package");
    }

    public IntentFilter getFilter() {
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String scheme = intent.getScheme();
        //无意义无来源的广播直接忽略
        if (action == null || scheme == null) return;
        if (!scheme.equalsIgnoreCase("package")) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        // For the data URI package:a.b, the scheme-specific part is a.b.
        String packageName = uri.getSchemeSpecificPart();
        // During an update the system also sends REMOVED and ADDED with EXTRA_REPLACING set.
        // Checking the extra keeps an update from being reported as an uninstall or an install, so
        // only REPLACED posts UPDATE.
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            //卸载事件回调
            EventBus.getInstance().post(new CarpoEvent(packageName, CarpoEventType.UNINSTALL, CarpoEventResultType.SUCCESS));
        } else {
            if (packageName != null) {
                //判断对应包名的应用是否可以启动
                Intent target = new Intent(Intent.ACTION_MAIN, null);
                target.addCategory(Intent.CATEGORY_LAUNCHER);
                target.setPackage(packageName);
                // Packages without a launcher activity produce no event. A null package name skips
                // this check and still posts.
                ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(target, PackageManager.GET_SIGNATURES);
                if (resolveInfo == null) {
                    //为空，无法启动，忽略不处理
                    return;
                }
            }
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                //更新事件
                EventBus.getInstance().post(new CarpoEvent(packageName, CarpoEventType.UPDATE, CarpoEventResultType.SUCCESS));
            } else if (action.equals(Intent.ACTION_PACKAGE_ADDED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                //安装事件回调
                EventBus.getInstance().post(new CarpoEvent(packageName, CarpoEventType.INSTALL, CarpoEventResultType.SUCCESS));
            }
        }

    }

}

/*
 * Android helpers that tell whether the current process is the main one and that launch another
 * app by its package name.
 */
package com.dalsaria.flames.provider.dal.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

/**
 * 应用工具
 */
public final class AppUtil {

    private AppUtil() {
    }

    /**
     * 当前进程名与包名相同，即主（界面）进程
     */
    public static boolean isUIProcess(Context context) {
        // The process whose pid equals our own pid decides the result. If there is no
        // `ActivityManager`, no process list, or no matching pid, the method returns false.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        return false;
    }

    /**
     * 启动应用，没有启动入口时返回false
     */
    public static boolean runApp(Context context, String packageName) {
        // A null launch intent means the package is missing or has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        // `FLAG_ACTIVITY_NEW_TASK` is needed because `context` may not be an Activity, and
        // starting an activity from a non-Activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}

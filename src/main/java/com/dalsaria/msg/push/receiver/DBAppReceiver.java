/*
 * Reacts to package install and uninstall broadcasts. On install it first completes any jump saved
 * by AgreementJumpReceiver for that package. It then searches PushMessageCache's pending list for
 * a bean with the same package, reports the install and event "1-8", and drops that bean. On a
 * real uninstall it reports the uninstall for the first matching bean and drops it. Only the first
 * match is handled each time.
 */
package com.dalsaria.msg.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.dalsaria.msg.push.manager.PushManager;
import com.dalsaria.msg.push.net.api.response.bean.PushBean;
import com.dalsaria.msg.push.net.api.response.bean.AgreementJumpBean;
import com.dalsaria.msg.push.stat.PushStatReporter;
import com.dalsaria.msg.push.util.PushLog;
import com.dalsaria.msg.push.util.SpHelper;
import com.dalsaria.msg.push.message.PushMessageCache;

import java.util.List;

/**
 * 应用是否安装成功/卸载成功过后上报 SDK 接收广播.
 */
public class DBAppReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        context.getPackageManager();
        PushLog.info("test", "收到系统安装,更新或卸载广播");
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {//接收安装广播
            // For package broadcasts the data URI has the package scheme, so the scheme-specific
            // part is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            handlePendingJump(context, packageName);
            List<PushBean> pushBeanList = PushMessageCache.getInstance().getPending();
            for (PushBean pushBean : pushBeanList) {
                PushLog.info("test", getClass().getName() + "----------------install_success: " + pushBean.getPackageName());
                if (pushBean.getPackageName().equals(packageName)) {
                    PushStatReporter.getInstance().reportInstall(context, packageName, pushBean.getId(), context.getPackageName());
                    PushStatReporter.getInstance().reportEvent(context, pushBean.getId(), "1-8");
                    PushLog.info("test", getClass().getName() + "----------------install_success: " + pushBean.getPackageName() + "确实含有 " + context.getPackageName());
                    // The list is changed inside the for-each loop, so the method must return
                    // straight after. Iterating on over a changed list typically throws
                    // ConcurrentModificationException.
                    pushBeanList.remove(pushBean);
                    try {
                        // Blocks the receiver's thread for 300 ms before returning; an
                        // interruption returns all the same.
                        Thread.sleep(300);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }
        // An update's removed broadcast is flagged as replacing: the app stays, and its added broadcast follows.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {//接收卸载广播
            String packageName = intent.getData().getSchemeSpecificPart();
            PushLog.info("test", getClass().getName() + "-----aaaaa-----------uninstall_success: " + packageName);
            List<PushBean> pushBeanList = PushMessageCache.getInstance().getPending();
            // Matches the same way as the install branch, but sends only the uninstall report and
            // leaves any saved jump alone.
            for (PushBean pushBean : pushBeanList) {
                if (pushBean.getPackageName().equals(packageName)) {
                    PushStatReporter.getInstance().reportUninstall(context, packageName, pushBean.getId(), context.getPackageName());
                    Log.d("test", getClass().getName() + "----------------uninstall_success: " + pushBean.getPackageName() + "确实含有 " + context.getPackageName());
                    pushBeanList.remove(pushBean);
                    try {
                        Thread.sleep(300);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }
        // The replaced action only reads the package name and has no further effect.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {//接收更新广播
            intent.getData().getSchemeSpecificPart();
        }
    }

    /**
     * Reads the bean saved by AgreementJumpReceiver. It returns without action when nothing is
     * saved, parsing yields null, or no packages are listed. Names from split(",") are compared
     * exactly, so "a, b" yields " b", which never matches "b". On a match it jumps into the app
     * and deletes the saved bean so a later install does not repeat the jump.
     */
    private void handlePendingJump(Context context, String packageName) {
        if (packageName != null) {
            SharedPreferences prefs = SpHelper.getPrefs(context);
            String beanJson = prefs.getString("agreement_jump_bean", "");
            AgreementJumpBean agreementJumpBean = null;
            if (!TextUtils.isEmpty(beanJson)) {
                agreementJumpBean = AgreementJumpBean.fromJson(beanJson);
            }
            if (agreementJumpBean == null || TextUtils.isEmpty(agreementJumpBean.getPackageNames())) {
                return;
            }
            String[] packageNames = agreementJumpBean.getPackageNames().split(",");
            for (String name : packageNames) {
                if (packageName.equals(name)) {
                    PushManager.getInstance().jumpDirect(context, agreementJumpBean);
                    SpHelper.getEditor(context).remove("agreement_jump_bean").commit();
                }
            }
        }
    }

}

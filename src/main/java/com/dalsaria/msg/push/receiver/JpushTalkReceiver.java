/*
 * Receives JPush broadcasts and branches on the action string. A registration broadcast makes
 * JPushRegistrar register with the config loaded from the app context. A custom message is saved
 * into PushMessageCache tagged "jpush". Notification received, notification opened and any other
 * action are only logged.
 */
package com.dalsaria.msg.push.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalsaria.msg.push.manager.PushRegistrationConfig;
import com.dalsaria.msg.push.message.JPushRegistrar;
import com.dalsaria.msg.push.util.PushLog;
import com.dalsaria.msg.push.message.PushMessageCache;

/**
 * 极光接收广播.
 */

public class JpushTalkReceiver extends BroadcastReceiver {
    private final String tag = getClass().getSimpleName();
    /**
     * Fetched lazily on the first broadcast and reused for later broadcasts to this instance.
     */
    private NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Bundle bundle = intent.getExtras();
        // Logs the whole extras bundle, so custom message payloads appear in the log.
        PushLog.info(tag, "onReceive - " + intent.getAction() + ", extras: " + bundle);
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            PushLog.info(tag, "JPush用户注册成功");
            // Uses the application context, which outlives this broadcast, both to load the saved
            // registration config and to register.
            JPushRegistrar.getInstance().register(context.getApplicationContext(), PushRegistrationConfig.load(context.getApplicationContext()));
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            // 自定义推送
            PushLog.info(tag, "接受到推送下来的自定义消息");
            dispatchMessage(context, bundle);
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            PushLog.info(tag, "接受到推送下来的通知");
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            PushLog.info(tag, "用户点击打开了通知");
        } else {
            PushLog.info(tag, "Unhandled intent - " + intent.getAction());
        }
    }

    /**
     * Reads the text from the cn.jpush.android.MESSAGE extra and stores it with source "jpush". A
     * missing extra passes null on to the cache.
     */
    private void dispatchMessage(Context context, Bundle bundle) {
        String message = bundle.getString("cn.jpush.android.MESSAGE");
        PushLog.info(getClass().getSimpleName(), "JPush receive message " + message);
        PushMessageCache.getInstance().save(context, message, "jpush");
    }
}

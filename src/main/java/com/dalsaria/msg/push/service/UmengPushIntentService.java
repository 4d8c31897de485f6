/*
 * Turns each incoming Umeng push intent into a UMessage parsed from its JSON "body" extra, reports
 * it to UTrack as clicked, logs it and passes its custom field to PushDispatcher.
 */
package com.dalsaria.msg.push.service;

import android.content.Context;
import android.content.Intent;

import com.dalsaria.msg.push.dispatch.PushDispatcher;
import com.dalsaria.msg.push.util.PushLog;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageService;
import com.umeng.message.common.UmLog;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class UmengPushIntentService extends UmengMessageService {


    private static final String logTag = UmengPushIntentService.class.getName();

    @Override
    public void onMessage(Context context, Intent intent) {
        try {
            String message = intent.getStringExtra("body");
            // A null or malformed body makes this constructor throw, so nothing below runs.
            UMessage uMessage = new UMessage(new JSONObject(message));
            UTrack.getInstance(getApplicationContext()).trackMsgClick(uMessage);
            PushLog.info("", "Umeng receive message " + uMessage.custom);
            PushDispatcher.getInstance().dispatch(context, uMessage.custom);
        } catch (Exception e) {
            // Every failure is only logged and never rethrown.
            UmLog.e(logTag, e.getMessage());
        }
    }

}

/*
 * Funnels an incoming message string into PushMessageCache with the source tag umeng, where it is
 * parsed and then kept or dropped.
 */
package com.dalsaria.msg.push.dispatch;

import android.content.Context;

import com.dalsaria.msg.push.message.PushMessageCache;

/**
 * Hands an Umeng message on like a JPush one.
 */
public class PushDispatcher {
    private static final PushDispatcher instance = new PushDispatcher();

    public static PushDispatcher getInstance() {
        return instance;
    }

    public void dispatch(Context context, String message) {
        PushMessageCache.getInstance().save(context, message, "umeng");
    }
}

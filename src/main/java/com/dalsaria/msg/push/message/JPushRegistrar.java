/*
 * Sends the device registration to the push server through PushStatReporter, which adds the device
 * id and posts on a background thread.
 */
package com.dalsaria.msg.push.message;

import android.content.Context;

import com.dalsaria.msg.push.manager.PushRegistrationConfig;
import com.dalsaria.msg.push.stat.PushStatReporter;

/**
 * Registers the device with the push server once JPush has registered it.
 */
public class JPushRegistrar {
    private static final JPushRegistrar instance = new JPushRegistrar();

    public static JPushRegistrar getInstance() {
        return instance;
    }

    public void register(Context context, PushRegistrationConfig config) {
        // Each value is URL-encoded, and a null key or channel is sent as the text null. Example:
        // channel "a b" goes out as a+b.
        PushStatReporter.getInstance().post(context, "device/register",
                "appKey=" + PushStatReporter.encode(config.getAppKey())
                        + "&channel=" + PushStatReporter.encode(config.getChannel())
                        + "&packageName=" + PushStatReporter.encode(context.getPackageName()));
    }
}

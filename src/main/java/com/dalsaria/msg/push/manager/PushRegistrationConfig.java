/*
 * Reads push registration settings from the app's manifest meta-data on each load call; load never
 * returns null, and a missing package, missing bundle or absent key leaves the matching getter
 * returning null.
 */
package com.dalsaria.msg.push.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's JPush key and channel, from its manifest meta-data JPUSH_APPKEY and JPUSH_CHANNEL.
 */
public class PushRegistrationConfig {
    private String appKey;
    private String channel;

    public static PushRegistrationConfig load(Context context) {
        PushRegistrationConfig config = new PushRegistrationConfig();
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                config.appKey = metaData.getString("JPUSH_APPKEY");
                // Bundle.getString gives null when a value isn't a String, such as meta-data the
                // manifest parsed as a number.
                config.channel = metaData.getString("JPUSH_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: no settings
        }
        return config;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getChannel() {
        return channel;
    }
}

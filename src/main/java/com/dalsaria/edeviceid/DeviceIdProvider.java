/*
 * Returns the ANDROID_ID when the system provides one. Otherwise it makes a random UUID without
 * dashes on the first call, saves it with commit in private preferences, and returns that same
 * value on every later call.
 */
package com.dalsaria.edeviceid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The device's id: its ANDROID_ID, or where it has none an id made once and kept.
 */
public class DeviceIdProvider {

    public static String getEid(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("edeviceid", Context.MODE_PRIVATE);
        id = prefs.getString("eid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("eid", id).commit();
        }
        return id;
    }
}

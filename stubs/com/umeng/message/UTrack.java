package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

/**
 * Stand-in for Umeng push's click tracking (not served): a tracked click is logged under the tag
 * "UTrack" instead of being sent to Umeng.
 */
public class UTrack {
    private static UTrack instance;

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    public void trackMsgClick(UMessage message) {
        Log.i("UTrack", "trackMsgClick " + message.custom);
    }
}

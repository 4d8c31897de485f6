package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for TalkingData analytics: it sends nothing, it only lets the app start it.
 */
public class TCAgent {

    public static void init(Context context) {
        Log.i("TCAgent", "init");
    }
}

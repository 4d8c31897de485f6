package com.dalsaria.euthenia.manager;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's ad SDK: it shows no ads, it only lets the app start it.
 */
public class DalsariaAdManager {

    public static void init(Context context, String appKey, String appSecret, String channel) {
        Log.i("DalsariaAdManager", "init, channel " + channel);
    }
}

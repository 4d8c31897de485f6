package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng analytics: it sends nothing, it only takes the scenario the app sets.
 */
public class MobclickAgent {

    public enum EScenarioType {
        E_UM_ANALYTICS_OEM
    }

    public static void setScenarioType(Context context, EScenarioType type) {
        Log.i("MobclickAgent", "scenario " + type);
    }
}

package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Flurry analytics, under the names its caller uses: b_2.a_2 is the agent's builder,
 * a(boolean) sets logging and a(context, apiKey) starts the agent. It sends nothing.
 */
public class b_2 {

    public static class a_2 {
        private boolean logEnabled;

        public a_2 a(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        /**
         * Ignores both arguments; real Flurry starts its agent under apiKey.
         */
        public void a(Context context, String apiKey) {
            Log.i("FlurryAgent", "start, log " + logEnabled);
        }
    }
}

/*
 * Posts form-encoded stats to the push server: each report method builds its parameter string with
 * encode and app, and post prefixes the device id, joins the server base with the path, and sends
 * from a new thread. Calls are fire and forget, with no queue, retry or result for the caller; the
 * response code or failure is only logged.
 */
package com.dalsaria.msg.push.stat;

import android.content.Context;
import android.provider.Settings;

import com.dalsaria.msg.push.util.PushLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends stats to the push server, each as a form POST on its own thread.
 */
public class PushStatReporter {
    private static final String TAG = "PushStatReporter";
    private static final String SERVER = "http://push.service.example/api/";
    private static final PushStatReporter instance = new PushStatReporter();

    public static PushStatReporter getInstance() {
        return instance;
    }

    public void reportInstall(Context context, String packageName, String pushId, String hostPackage) {
        post(context, "stat/install", app(packageName, pushId, hostPackage));
    }

    public void reportUninstall(Context context, String packageName, String pushId, String hostPackage) {
        post(context, "stat/uninstall", app(packageName, pushId, hostPackage));
    }

    public void reportEvent(Context context, String pushId, String event) {
        post(context, "stat/event", "pushId=" + encode(pushId) + "&event=" + encode(event));
    }

    /** POSTs params, with this device's id, to the server's path. */
    public void post(Context context, String path, String params) {
        // The body is built on the caller's thread, reading ANDROID_ID there; only the network
        // work moves to the new thread.
        final String body = "deviceId=" + encode(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID)) + "&" + params;
        final String url = SERVER + path;
        // One thread per report, so a burst of reports starts that many threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    // Reading the response code sends the request and waits for the reply.
                    PushLog.info(TAG, url + " " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    PushLog.info(TAG, url + " failed: " + e);
                }
            }
        }).start();
    }

    public static String encode(String value) {
        try {
            // String.valueOf turns null into the text null before encoding; spaces become plus
            // signs and reserved characters percent escapes, e.g. a b&c gives a+b%26c.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String app(String packageName, String pushId, String hostPackage) {
        // Example: packageName x, pushId 7 and hostPackage y give
        // packageName=x&pushId=7&hostPackage=y.
        return "packageName=" + encode(packageName) + "&pushId=" + encode(pushId) + "&hostPackage=" + encode(hostPackage);
    }
}

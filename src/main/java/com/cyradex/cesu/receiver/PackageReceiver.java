/*
 * Turns system package broadcasts into PackageListener calls, one receiver per registering
 * activity. register builds a receiver for the activity's listener and subscribes it to the
 * package actions. The receiver is kept in a static map keyed by the activity, so a second
 * register for the same activity is ignored, and unregister removes and unsubscribes it. onReceive
 * strips the package name from the intent data and picks removed, added or replaced, dropping the
 * halves of an update that carry the replacing flag.
 */
package com.cyradex.cesu.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

public class PackageReceiver extends BroadcastReceiver {

    private PackageListener listener;
    /**
     * Shared by all instances and keyed by the registering Context, so each activity holds at most
     * one live receiver until unregister.
     */
    private static Map<Context, PackageReceiver> receivers = new HashMap<>();

    public PackageReceiver(PackageListener listener) {
        this.listener = listener;
    }

    public static void register(Activity context, PackageListener listener) {
        if (!receivers.containsKey(context)) {
            PackageReceiver receiver = new PackageReceiver(listener);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
            intentFilter.addAction("android.intent.action.PACKAGE_CHANGED");
            intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
            intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
            intentFilter.addAction("android.intent.action.PACKAGE_INSTALL");
            // Package broadcasts carry a package: URI as their data, so without this scheme the
            // filter would match none of them.
            intentFilter.addDataScheme("package");
            context.registerReceiver(receiver, intentFilter);
            receivers.put(context, receiver);
            System.out.println("register -");
        }
    }

    public static void unregister(Context context) {
        // remove returns null for a context that was never registered, and then nothing is
        // unsubscribed.
        PackageReceiver receiver = receivers.remove(context);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        System.out.println("unregister -");
    }

    public void onReceive(Context context, Intent intent) {
        try {
            String data = intent.getDataString();
            if (data != null) {
                // Data looks like package:com.example.app, and dropping the 8-character prefix
                // leaves com.example.app.
                String packageName = data.substring("package:".length());
                String action = intent.getAction();
                // An update sends removed and added flagged as replacing, then PACKAGE_REPLACED,
                // which alone reports it.
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                if (action.equals("android.intent.action.PACKAGE_REMOVED") && !replacing) {
                    notifyRemoved(packageName);
                } else if (action.equals("android.intent.action.PACKAGE_ADDED") && !replacing) {
                    System.out.println("---");
                    notifyAdded(packageName);
                } else if (action.equals("android.intent.action.PACKAGE_REPLACED")
                        || action.equals("android.intent.action.PACKAGE_CHANGED")) {
                    // Both replaced and changed reach the listener as an update, with isUpdate
                    // true.
                    notifyReplaced(packageName);
                } else if (action.equals("android.intent.action.PACKAGE_INSTALL")) {

                }
            }
        } catch (Exception e) {
            // Any exception from parsing the intent, or from an added or replaced listener call,
            // is printed and swallowed here.
            e.printStackTrace();
        }
    }

    /**
     * Only removal swallows listener exceptions itself; the other two let them reach the catch in
     * onReceive.
     */
    private synchronized void notifyRemoved(String packageName) {
        try {
            if (this.listener != null) {
                this.listener.onPackageRemoved(packageName);
            }
        } catch (Exception e) {
        }
    }

    private synchronized void notifyAdded(String packageName) {
        if (this.listener != null) {
            this.listener.onPackageChanged(packageName, false);
        }
    }

    private synchronized void notifyReplaced(String packageName) {
        if (this.listener != null) {
            this.listener.onPackageChanged(packageName, true);
        }
    }

}

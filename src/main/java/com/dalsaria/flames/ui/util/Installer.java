/*
 * Starts the system package installer for an apk file, choosing between a content uri and a file
 * uri by platform level.
 */
package com.dalsaria.flames.ui.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands a downloaded apk to the system installer.
 */
public final class Installer {

    private Installer() {
    }

    /**
     * Opens the installer for apkFile. From Android N the file goes through the app's
     * "packageName.fileprovider" when one is declared, else as a file uri. newTask starts the
     * installer in its own task, as a caller without an activity must.
     */
    public static void installApk(Context context, File apkFile, String packageName, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // The authority uses the running app's own package name; getUriForFile throws when
                // no provider matches it or the file lies outside its configured paths, which
                // falls back to the file uri below.
                apkUri = FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".fileprovider", apkFile);
                // The installer reads a content uri through this grant; a file uri needs none.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                apkUri = Uri.fromFile(apkFile);
            }
        } else {
            apkUri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}

/*
 * Receives package removals and installs, with a flag marking updates.
 */
package com.cyradex.cesu.receiver;

public interface PackageListener {

    public void onPackageRemoved(String packageName);

    public void onPackageChanged(String packageName,boolean isUpdate);

}

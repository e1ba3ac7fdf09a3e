package com.larvalabs.larvalibs.util;

import android.content.pm.PackageManager;

import com.larvalabs.Constants;

public class Util {

    /**
     * The package's version code, or 0 when the package is not installed.
     */
    public static int getVersionNumber(PackageManager pm, String packageName) {
        try {
            return pm.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            com.larvalabs.Util.error(Constants.TAG_BASE, "Package not found: " + packageName, e);
            return 0;
        }
    }
}

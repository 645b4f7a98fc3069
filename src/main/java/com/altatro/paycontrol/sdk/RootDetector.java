package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * <p> A class for Internal use. </p>
 * Tells from the device's own signs whether it is rooted: a build signed with test keys, an su
 * binary on the usual paths, or an installed root manager.
 */
class RootDetector {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/su/bin/su"};
    private static final String[] ROOT_PACKAGES = {"com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.noshufou.android.su", "com.thirdparty.superuser"};

    private final Context context;

    RootDetector(Context context) {
        this.context = context;
    }

    boolean isRooted() {
        // TAGS is guarded because it may be null; test-keys marks a system signed with test keys
        // rather than release keys.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // Any one of these paths existing is enough; the file does not have to be runnable.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        PackageManager packageManager = context.getPackageManager();
        for (String name : ROOT_PACKAGES) {
            try {
                // This throws for a package that is not installed, so reaching the return means it
                // is installed.
                packageManager.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        // Reached only when no sign matched. These are heuristics, so false does not prove the
        // device is unrooted.
        return false;
    }
}

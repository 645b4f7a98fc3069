/*
 * Reports whether the app holds a given permission, using the context supplied at construction.
 */
package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

class PermissionChecker {
    private Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * Below API 23 the context is asked directly, from 23 on ContextCompat is used; synchronized
     * serializes calls on one instance.
     */
    public final synchronized boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                this.context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED :
                ContextCompat.checkSelfPermission(this.context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}

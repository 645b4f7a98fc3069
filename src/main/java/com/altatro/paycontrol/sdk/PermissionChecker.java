package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

class PermissionChecker {
    private Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    public final synchronized boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < 23 ?
                this.context.checkCallingOrSelfPermission(permission) == 0 :
                ContextCompat.checkSelfPermission(this.context, permission) == 0;
    }
}

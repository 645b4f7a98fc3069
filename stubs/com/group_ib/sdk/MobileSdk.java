package com.group_ib.sdk;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

/**
 * Stand-in for the anti-fraud SDK (not this project's code), which no registry serves: the app
 * creates one instance with {@link #init(Context)} and turns capabilities on; the instance keeps
 * which are on. It collects and sends nothing.
 */
public class MobileSdk {
    public enum Capability {
        MotionCollectionCapability
    }

    private final Context context;
    private final Set<Capability> enabled = EnumSet.noneOf(Capability.class);

    private MobileSdk(Context context) {
        this.context = context;
    }

    public static MobileSdk init(Context context) {
        return new MobileSdk(context.getApplicationContext());
    }

    public synchronized void enableCapability(Capability capability) {
        enabled.add(capability);
    }

    public synchronized boolean isCapabilityEnabled(Capability capability) {
        return enabled.contains(capability);
    }
}

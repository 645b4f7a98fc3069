/*
 * Keeps a clock offset, in seconds, in the default shared preferences under
 * "timeCorrectionSeconds" and adds it to the system clock. Reads cache the value under a lock.
 * Writes, and change notifications for that key, clear the cache so the next read loads it again.
 */
package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class TimeCorrection implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final Object lock = new Object();
    private final SharedPreferences prefs;
    private Integer cachedCorrectionSeconds;

    public TimeCorrection(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.prefs.registerOnSharedPreferenceChangeListener(this);
    }

    public int getCorrectionSeconds() {
        synchronized (lock) {
            if (null == cachedCorrectionSeconds) {
                try {
                    // getInt throws ClassCastException when the value was stored as a String. The
                    // fallback then parses the string, so "-30" gives -30. Text that is not a
                    // number throws NumberFormatException to the caller.
                    cachedCorrectionSeconds = prefs.getInt("timeCorrectionSeconds", 0);
                } catch (ClassCastException e) {
                    String timeCorrectionSec = prefs.getString("timeCorrectionSeconds", "0");
                    cachedCorrectionSeconds = Integer.valueOf(timeCorrectionSec);
                }
            }
            return cachedCorrectionSeconds;
        }
    }

    public void setCorrectionSeconds(int correctionSeconds) {
        synchronized (lock) {
            // commit writes synchronously before the cache is cleared, so the next read sees the
            // new value.
            prefs.edit().putInt("timeCorrectionSeconds", correctionSeconds).commit();
            cachedCorrectionSeconds = null;
        }
    }

    public long getCorrectedSeconds() {
        return CommonUtils.toSeconds(getCorrectedMillis());
    }

    public long getCorrectedMillis() {
        // The 1000L keeps the product in long arithmetic. A correction of -30 subtracts 30,000 ms.
        return System.currentTimeMillis() + getCorrectionSeconds() * 1000L;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key carries nothing to match, so it is ignored.
        if (null == key) {
            return;
        }

        if (key.equals("timeCorrectionMinutes")) {
            // nothing to do for this key
        } else if (key.equals("timeCorrectionSeconds")) {
            // Takes the lock, so a read in progress still returns the value it loaded; the next
            // read reloads it.
            synchronized (lock) {
                cachedCorrectionSeconds = null;
            }
        }
    }
}

/*
 * Wraps one private preferences file with helpers to read and write booleans. It also holds the
 * from-make flag that SampleDetailsActivity checks on resume to close itself after a make.
 */
package com.syravia.xshare.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings.
 */
public class Settings {
    private static final String FROM_MAKE = "from_make";
    private final SharedPreferences mPreferences;

    public Settings(Context context) {
        mPreferences = context.getSharedPreferences("xshare", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void set(String key, boolean value) {
        // apply changes the in-memory value at once and writes to disk in the background, so a
        // read right afterwards sees the new value.
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public void setFromMake(boolean fromMake) {
        set(FROM_MAKE, fromMake);
    }

    public boolean isFromMake() {
        return getBoolean(FROM_MAKE, false);
    }
}

package com.prinezo.squirrel.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's one private preferences file, so that what one part stores another
 * reads.
 */
public class AccessSharedPreferences {

    private static final String PREFERENCES_NAME = "Squirrel";

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void saveString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public void saveBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * A key never stored reads false.
     */
    public boolean getBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }
}

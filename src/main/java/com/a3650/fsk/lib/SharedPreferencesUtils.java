package com.a3650.fsk.lib;

import android.content.Context;

/**
 * Reads and writes string settings in the app's private SharedPreferences files.
 */
public class SharedPreferencesUtils {
    private final Context context;

    public SharedPreferencesUtils(Context context) {
        this.context = context;
    }

    public void setConfigString(String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * @return the stored value, or null when the key was never set
     */
    public String getConfigString(String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }
}

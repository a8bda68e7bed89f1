// Replacement for Tray's AppPreferences (not served): the two calls AppPrefs makes, over SharedPreferences.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // Stored in SharedPreferences here, unlike Tray, which shares values across processes
        // through a content provider.
        preferences = context.getSharedPreferences("tray", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}

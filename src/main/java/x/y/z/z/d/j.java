/*
 * Singleton over the private preferences file "tcm_sdk", fetched anew from k's context on each
 * call. Saves apply asynchronously, and a boolean that was never saved reads as false.
 */
package x.y.z.z.d;

import android.content.Context;
import android.content.SharedPreferences;

public class j {
    private static final j INSTANCE = new j();

    public static j getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return k.getContext().getSharedPreferences("tcm_sdk", Context.MODE_PRIVATE);
    }

    public void saveString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public void saveBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }
}

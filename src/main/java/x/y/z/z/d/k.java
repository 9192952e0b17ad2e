/*
 * Holds the application context passed to init for use by the rest of the library.
 */
package x.y.z.z.d;

import android.content.Context;

public class k {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}

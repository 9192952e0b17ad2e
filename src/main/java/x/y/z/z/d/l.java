/*
 * Starts TcmService with the given action. On Android O and later it starts it as a foreground
 * service, unless the "backgroud_service" preference is true; any exception from the start is only
 * logged.
 */
package x.y.z.z.d;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.transsion.api.tcm.TcmService;

public class l {
    public static void startTcmService(Context context, String action) {
        Intent intent = new Intent(context, TcmService.class).setAction(action);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !j.getInstance().getBoolean("backgroud_service")) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            f.e(e);
        }
    }
}

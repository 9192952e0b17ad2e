/*
 * Network callback that starts the TCM service through l with a connect action when a network
 * becomes available and with a disconnect action when one is lost, using k's stored context.
 */
package x.y.z.z.b;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import androidx.annotation.RequiresApi;

import x.y.z.z.d.k;
import x.y.z.z.d.l;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class a extends ConnectivityManager.NetworkCallback {
    @Override
    public void onAvailable(Network network) {
        l.startTcmService(k.getContext(), "TCM_SERVICE_ACTION_CONNECT");
    }

    @Override
    public void onLost(Network network) {
        l.startTcmService(k.getContext(), "TCM_SERVICE_ACTION_DISCONNECT");
    }
}

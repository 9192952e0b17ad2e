/*
 * On each broadcast, checks whether the active network is connected and starts the TCM service
 * through l with a connect or a disconnect action. It passes k's stored application context, so
 * k.init must have run first.
 */
package com.transsion.api.tcm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import x.y.z.z.d.h;
import x.y.z.z.d.k;
import x.y.z.z.d.l;

public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (h.isNetworkConnected(context)) {
            l.startTcmService(k.getContext(), "TCM_SERVICE_ACTION_CONNECT");
        } else {
            l.startTcmService(k.getContext(), "TCM_SERVICE_ACTION_DISCONNECT");
        }
    }
}

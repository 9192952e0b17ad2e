/*
 * TcmService runs the TCM connection kept by the x.y.z.z.e.a singleton. onCreate may move the
 * service to the foreground, then starts the connection if a network is up. onStartCommand
 * dispatches the action strings sent by TcmSdk and TcmJobService. Connect requests are throttled
 * to one per ten seconds, disconnect destroys the connection, and close shuts the feature and
 * stops the service. Connection work is submitted as b tasks to x.y.z.z.c.a.getInstance().execute,
 * never run on the calling thread.
 */
package com.transsion.api.tcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import x.y.z.z.c.b;
import x.y.z.z.d.f;
import x.y.z.z.d.h;
import x.y.z.z.d.j;

public class TcmService extends Service {

    /**
     * Time in ms of the last accepted connect. It starts at 0, so the first connect passes the
     * throttle.
     */
    public long lastReconnectTime;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        f.d("oncreate service");
        // Reads the flag saved by TcmSdk.init. False means the service runs in the foreground with
        // a notification.
        boolean backgroudService = j.getInstance().getBoolean("backgroud_service");
        if (!backgroudService) {
            setForegroundService();
        }

        // With no network no connection is started, but the service stays alive and waits for a
        // later connect action.
        if (!h.isNetworkConnected(this)) {
            f.d("network is not connected");
            return;
        }

        x.y.z.z.c.a.getInstance().execute(new b() {
            @Override
            public void run() {
                x.y.z.z.e.a.getInstance().start();
            }
        });
    }

    private void setForegroundService() {
        // Below Android O no foreground call is made and the service runs as an ordinary one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name, matching the builder's channel id, so the
            // notification posts to this channel.
            NotificationChannel channel = new NotificationChannel(getPackageName(), "tcm_test", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("tcm");
            Notification.Builder builder = new Notification.Builder(this, getPackageName());
            builder.setSmallIcon(android.R.drawable.ic_delete)
                    .setContentTitle("tcm")
                    .setContentText("tcm service is running");
            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            // startForeground needs a nonzero notification id.
            startForeground(0x456, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        x.y.z.z.e.a.getInstance().destroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleAction(intent);
        // START_STICKY lets the system recreate the service after it is killed, and it may then
        // deliver a null intent, which handleAction ignores.
        return START_STICKY;
    }

    private void handleAction(Intent intent) {
        if (intent == null) {
            return;
        }

        if (TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        String action = intent.getAction();
        if (action.equalsIgnoreCase("TCM_SERVICE_ACTION_CONNECT")) {
            if (!h.isNetworkConnected(this)) {
                f.d("network is not connected");
                return;
            }
            //连续两次操作需要大于十秒钟
            if (Math.abs(lastReconnectTime - System.currentTimeMillis()) < 10 * 1000) {
                f.d("do not reconnect to avoid power consumption");
                return;
            }
            // Stamped before the task runs, so even a reconnect that fails blocks the next ten
            // seconds.
            lastReconnectTime = System.currentTimeMillis();
            x.y.z.z.c.a.getInstance().execute(new b() {
                @Override
                public void run() {
                    x.y.z.z.e.a.getInstance().reConnect(true);
                }
            });
        } else if (action.equalsIgnoreCase("TCM_SERVICE_ACTION_DISCONNECT")) {
            f.d("trigger network lost");
            x.y.z.z.c.a.getInstance().execute(new b() {
                @Override
                public void run() {
                    x.y.z.z.e.a.getInstance().destroy();
                }
            });
        } else if (action.equalsIgnoreCase("TCM_SERVICE_ACTION_CLOSE_TCM")) {
            x.y.z.z.c.a.getInstance().execute(new b() {
                @Override
                public void run() {
                    x.y.z.z.e.a.getInstance().closeFunction();
                }
            });
            try {
                // Stopping the service also leads to onDestroy, which calls destroy on the same
                // connection object after closeFunction is queued.
                stopSelf();
            } catch (Exception e) {
            }
        }
    }
}

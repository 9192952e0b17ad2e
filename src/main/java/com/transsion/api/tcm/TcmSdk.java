/*
 * TcmSdk is the app-facing static entry point for the TCM feature. init calls k.init(context) and
 * GateWaySdk.init, and it records the app id at once. On a background thread it then passes the
 * settings to j.getInstance(). When openTcm is true it registers a network listener (a
 * ConnectivityManager callback on API 21+, a CONNECTIVITY_ACTION receiver below), calls
 * e.startSchedule() and starts the service with the connect action. openTcm and closeTcm later
 * flip the same "open_tcm" key and the same listener. registerMessageReceiver keeps a single app
 * receiver for the four TCM broadcast actions. init must run before any other method, because it
 * calls k.init(context) ahead of every later k.getContext() call.
 */
package com.transsion.api.tcm;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.transsion.api.gateway.GateWaySdk;
import com.transsion.api.tcm.config.WorkMode;
import com.transsion.api.tcm.receiver.ITcmMessageReceiver;
import com.transsion.api.tcm.receiver.NetworkReceiver;

import x.y.z.z.b.a;
import x.y.z.z.d.e;
import x.y.z.z.d.f;
import x.y.z.z.d.j;
import x.y.z.z.d.k;
import x.y.z.z.d.l;
import x.y.z.z.d.m;

public class TcmSdk {

    /**
     * Online until setWorkMode is called; setWorkMode also passes the chosen mode on to the
     * gateway SDK.
     */
    private static WorkMode workMode = WorkMode.MODE_ONLINE;
    private static NetworkReceiver networkReceiver;
    private static a networkCallback;

    /**
     * Only MODE_TEST selects the gateway's test mode; every other value, null included, falls to
     * the else branch and selects online, while workMode keeps the value passed in.
     */
    public static void setWorkMode(WorkMode mode) {
        workMode = mode;
        if (mode == WorkMode.MODE_TEST) {
            GateWaySdk.setWorkMode(com.transsion.api.gateway.config.WorkMode.MODE_TEST);
        } else {
            GateWaySdk.setWorkMode(com.transsion.api.gateway.config.WorkMode.MODE_ONLINE);
        }
    }

    public static WorkMode getWorkMode() {
        return workMode;
    }

    /**
     * 初始化，不需要提前指定deviceId
     * @param context
     * @param appId
     * @param openTcm  是否开启tcm功能
     * @param backgroudService  是否允许在后台运行，否则以前台服务运行
     */
    public static void init(Context context, String appId, boolean openTcm, boolean backgroudService) {
        // The logged duration covers only the synchronous part; the background Runnable is not
        // timed.
        long start = System.currentTimeMillis();
        k.init(context);
        GateWaySdk.init(context, "YOUR_GATEWAY_APP_KEY");
        // Set before the background task is queued, so getAppId returns this value straight after
        // init returns.
        sAppId = appId;
        // With openTcm false this task only saves the three values; no listener, schedule or
        // service is started.
        m.executeInBackground(new Runnable() {
            @Override
            public void run() {
                j.getInstance().saveString("app_id", appId);
                j.getInstance().saveBoolean("open_tcm", openTcm);
                j.getInstance().saveBoolean("backgroud_service", backgroudService);
                if (openTcm) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        registerNetworkCallback();
                    } else {
                        registerNetoworkReceiver();
                    }
                    e.startSchedule();
                    l.startTcmService(k.getContext(), "TCM_SERVICE_ACTION_CONNECT");
                }
            }
        });

        f.d("init duration" + (System.currentTimeMillis() - start));
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void registerNetworkCallback() {
        // Removing any earlier callback first means repeated init or openTcm calls leave a single
        // registered callback.
        if (networkCallback != null) {
            unRegisterNetworkCallback();
        }
        networkCallback = new a();
        NetworkRequest request = new NetworkRequest.Builder().build();
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) k.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Exceptions are only logged through f.e, so init still goes on to start the schedule
            // and the service.
            if (connectivityManager != null) {
                connectivityManager.registerNetworkCallback(request, networkCallback);
            }
        } catch (Exception e) {
            f.e(e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void unRegisterNetworkCallback() {
        ConnectivityManager connectivityManager = (ConnectivityManager) k.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Any exception is caught, such as one from a callback that was never registered, so
            // closeTcm still runs to its end.
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception e) {
            f.e(e);
        }
    }

    private static String sAppId;
    /**
     * Returns "" rather than null when init has not run or appId was null or empty.
     */
    public static String getAppId() {
        if (!TextUtils.isEmpty(sAppId)) {
            return sAppId;
        }
        return "";
    }

    private static String sDeviceId;
    /**
     * 初始化，自己指定设备Id
     * @param context
     * @param appId
     * @param deviceId
     * @param openTcm
     * @param backgroudService
     */
    public static void init(Context context, String appId, String deviceId, boolean openTcm, boolean backgroudService) {
        // Stored before delegating, so the id is in place before init queues its background work.
        sDeviceId = deviceId;
        init(context, appId, openTcm, backgroudService);
    }

    /**
     * 获取设备Id
     * @return
       */
    public static String getDeviceId() {
        // Null if only the four-argument init has been used.
        return sDeviceId;
    }

    public static void openTcm() {
        // Unlike init, this does not call e.startSchedule(); it only restores the flag, the
        // network listener and the connection.
        m.executeInBackground(new Runnable() {
            @Override
            public void run() {
                j.getInstance().saveBoolean("open_tcm", true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    registerNetworkCallback();
                } else {
                    registerNetoworkReceiver();
                }
                l.startTcmService(k.getContext(), "TCM_SERVICE_ACTION_CONNECT");
            }
        });
    }

    private static void registerNetoworkReceiver() {
        // Any earlier receiver is unregistered first, and a failure there is ignored so a new one
        // is still registered.
        if (networkReceiver != null) {
            try {
                k.getContext().unregisterReceiver(networkReceiver);
            } catch (Exception e) {
            }
        }

        networkReceiver = new NetworkReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // SYSTEM_HIGH_PRIORITY is 1000, so this receiver gets priority 999.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY -1);
        k.getContext().getApplicationContext().registerReceiver(networkReceiver, intentFilter);
    }

    public static void closeTcm() {
        m.executeInBackground(new Runnable() {
            @Override
            public void run() {
                // Order: the flag is stored false, the service is sent the close action, and then
                // the network listener is removed so it cannot restart the connection.
                j.getInstance().saveBoolean("open_tcm", false);
                l.startTcmService(k.getContext(), "TCM_SERVICE_ACTION_CLOSE_TCM");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    unRegisterNetworkCallback();
                } else {
                    try {
                        k.getContext().unregisterReceiver(networkReceiver);
                    } catch (Exception e) {
                    }
                }

            }
        });
    }

    /**
     * 检查是否打开tcm系统
     * @return
       */
    public static boolean isTcmFunctionOn() {
         // Reads the key written by init, openTcm and closeTcm. Those writes run on a background
         // thread, so a call made right after openTcm or closeTcm may still see the old value.
         return j.getInstance().getBoolean("open_tcm");
    }

    /**
     * 检查tcm是否已经连接成功
     * @return
     */
    public static boolean isTcmConnected() {
        return x.y.z.z.e.a.getInstance().isConnected();
    }

    private static ITcmMessageReceiver messageReceiver;
    public static void registerMessageReceiver(Context context, ITcmMessageReceiver receiver) {
        // Only one app receiver is kept; a previous one is unregistered before the new one is
        // registered.
        if (messageReceiver != null) {
            unregisterMessageReceiver(context, messageReceiver);
        }

        try {
            f.d("registerReceiver ");
            IntentFilter filter = new IntentFilter();
            filter.addAction("TCM_RECEIVER_ACTION_MESSAGE");
            filter.addAction("TCM_CONNECTION_SUCCESS");
            filter.addAction("TCM_CONNECTION_CLOSE");
            filter.addAction("TCM_CONNECTION_FAIL");
            messageReceiver = receiver;
            // On Android 13+ a receiver flag is required, and RECEIVER_NOT_EXPORTED takes only
            // broadcasts from this app. On older versions a sender must hold
            // "<package>.permission.TCM_MESSAGE".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(messageReceiver, filter, context.getPackageName() + ".permission.TCM_MESSAGE", null);
            }
        } catch (Exception e) {}
    }

    public static void unregisterMessageReceiver(Context context, ITcmMessageReceiver receiver) {
        try {
            // Failures, such as unregistering a receiver that is not registered, are swallowed.
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {}
    }
}

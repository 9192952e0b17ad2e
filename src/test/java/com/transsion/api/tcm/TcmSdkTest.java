/*
 * Robolectric tests that drive the library through TcmSdk and check what it asks Android to do:
 * which TcmService actions it starts, what it stores, registers and schedules, and which
 * broadcasts reach a registered receiver. Background work runs on the library's single-thread
 * executors and broadcasts run on the main looper, so each step settles both before checking. The
 * connection tests start a local TcmServer on a free port and let TcmService really connect to it.
 */
package com.transsion.api.tcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.transsion.api.tcm.receiver.ITcmMessageReceiver;
import com.transsion.api.tcm.receiver.NetworkReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tcm.TcmServer;
import x.y.z.z.a.TcmJobService;
import x.y.z.z.d.m;

@RunWith(RobolectricTestRunner.class)
public class TcmSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Records each callback as one string; close leaves out its reason, so tests check only that
     * it happened.
     */
    static class Recorder extends ITcmMessageReceiver {
        final List<String> events = new ArrayList<>();

        @Override
        public void onMessageReceive(long msgId, String message) {
            events.add(msgId + " " + message);
        }

        @Override
        public void onTcmConnectSuccess() {
            events.add("success");
        }

        @Override
        public void onTcmConnectFail(String msg) {
            events.add("fail " + msg);
        }

        @Override
        public void onTcmConnectionClose(String msg) {
            events.add("close");
        }
    }

    /** Waits until the library's background work is done and its broadcasts are delivered. */
    private static void settle() throws Exception {
        // Each executor runs its tasks one at a time in order, so a countdown queued on both runs
        // only after all work queued earlier. Idling the main looper then delivers the broadcasts
        // that work sent.
        CountDownLatch done = new CountDownLatch(2);
        m.executeInBackground(done::countDown);
        x.y.z.z.c.a.getInstance().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextAction() throws Exception {
        settle();
        // Takes the oldest start request that Robolectric has recorded and not yet returned, so
        // successive calls follow the order of the requests.
        return shadowOf(app).getNextStartedService().getAction();
    }

    /** Runs TcmService for the intent that the library last asked for, as Android does. */
    private void runService() throws Exception {
        settle();
        // Creates the service and hands it the intent; the second settle waits for the work the
        // command queued.
        Robolectric.buildService(TcmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        settle();
    }

    private Recorder connect(String appId, String server) throws Exception {
        // start reads TCM_SERVER from this package's meta-data, so the test writes it into the
        // ApplicationInfo that the package manager returns.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("TCM_SERVER", server);
        TcmSdk.init(app, appId, "device-1", true, false);
        Recorder recorder = new Recorder();
        // Registered before the service runs, so the success or fail broadcast from the connection
        // attempt is caught.
        TcmSdk.registerMessageReceiver(app, recorder);
        runService();
        return recorder;
    }

    @Test
    public void initStoresSettingsStartsForegroundServiceWatchesNetworkAndSchedulesJob() throws Exception {
        TcmSdk.init(app, "demo", "device-1", true, false);
        settle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("TCM_SERVICE_ACTION_CONNECT", intent.getAction());
        assertTrue(TcmSdk.isTcmFunctionOn());
        assertEquals("device-1", TcmSdk.getDeviceId());
        // The app id lands in "tcm_sdk", the same preferences file that j reads and writes.
        assertEquals("demo", app.getSharedPreferences("tcm_sdk", Context.MODE_PRIVATE).getString("app_id", null));
        // Expects one registered network callback and a pending job whose service is
        // TcmJobService.
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        assertEquals(TcmJobService.class.getName(), app.getSystemService(JobScheduler.class)
                .getAllPendingJobs().get(0).getService().getClassName());

        TcmService service = Robolectric.buildService(TcmService.class, intent).create().get();
        // The service is expected to post a foreground notification as soon as it is created.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void closeTcmAndOpenTcmSwitchTheConnection() throws Exception {
        // This init overload takes no device id.
        TcmSdk.init(app, "demo", true, true);
        assertEquals("TCM_SERVICE_ACTION_CONNECT", nextAction());
        TcmSdk.closeTcm();
        assertEquals("TCM_SERVICE_ACTION_CLOSE_TCM", nextAction());
        assertFalse(TcmSdk.isTcmFunctionOn());
        TcmSdk.openTcm();
        assertEquals("TCM_SERVICE_ACTION_CONNECT", nextAction());
        assertTrue(TcmSdk.isTcmFunctionOn());
    }

    @Test
    public void receiverDeliversOnlyMessagesWithData() {
        Recorder recorder = new Recorder();
        TcmSdk.registerMessageReceiver(app, recorder);
        app.sendBroadcast(new Intent("TCM_RECEIVER_ACTION_MESSAGE").setPackage(app.getPackageName())
                .putExtra("TCM_RECEIVER_MESSAGE_ID", 7L).putExtra("TCM_RECEIVER_MESSAGE_DATA", "hi"));
        app.sendBroadcast(new Intent("TCM_RECEIVER_ACTION_MESSAGE").setPackage(app.getPackageName())
                .putExtra("TCM_RECEIVER_MESSAGE_ID", 8L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("7 hi"), recorder.events);
    }

    @Test
    public void beforeApi33TheReceiverTakesBroadcastsOnlyFromTheApp() {
        // With SDK_INT set to 32, the receiver is expected to accept only senders that hold the
        // app's TCM_MESSAGE permission. The success broadcast sent before the grant is dropped,
        // and the close broadcast sent after it arrives.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        Recorder recorder = new Recorder();
        TcmSdk.registerMessageReceiver(app, recorder);
        app.sendBroadcast(new Intent("TCM_CONNECTION_SUCCESS"));
        shadowOf(app).grantPermissions(app.getPackageName() + ".permission.TCM_MESSAGE");
        app.sendBroadcast(new Intent("TCM_CONNECTION_CLOSE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("close"), recorder.events);
    }

    @Test
    public void networkChangesAndTheJobAskForTheConnection() throws Exception {
        TcmSdk.init(app, "demo", true, true);
        nextAction();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        // Each network signal maps loss to a disconnect request and availability to a connect
        // request.
        callback.onLost(null);
        assertEquals("TCM_SERVICE_ACTION_DISCONNECT", nextAction());
        callback.onAvailable(null);
        assertEquals("TCM_SERVICE_ACTION_CONNECT", nextAction());

        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network, h reports disconnected; restoring the saved info makes it report
        // connected again.
        shadowOf(manager).setActiveNetworkInfo(null);
        new NetworkReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("TCM_SERVICE_ACTION_DISCONNECT", nextAction());
        shadowOf(manager).setActiveNetworkInfo(online);
        new NetworkReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("TCM_SERVICE_ACTION_CONNECT", nextAction());

        // onStartJob returns false, so the job ends at once after asking for a connection.
        assertFalse(Robolectric.buildService(TcmJobService.class).create().get().onStartJob(null));
        assertEquals("TCM_SERVICE_ACTION_CONNECT", nextAction());
    }

    @Test
    public void pushedMessagesReachTheAppUntilTcmIsClosed() throws Exception {
        // Port 0 lets the system pick a free port; the server numbers its pushes from 1.
        TcmServer server = new TcmServer(0);
        Recorder recorder = connect("demo", "127.0.0.1:" + server.port());
        assertTrue(recorder.events.contains("success"));
        assertTrue(TcmSdk.isTcmConnected());

        server.push("hello");
        server.push("world");
        // Messages arrive on the reader thread and reach the receiver through the main looper. The
        // test therefore polls up to 500 times at 10 ms, about 5 s, and idles the looper each
        // time.
        for (int i = 0; i < 500 && !recorder.events.contains("2 world"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> events = recorder.events;
        // Events before "1 hello", such as "success", are skipped; only the order and content of
        // the pushes are checked.
        assertEquals(Arrays.asList("1 hello", "2 world"), events.subList(events.indexOf("1 hello"), events.size()));

        TcmSdk.closeTcm();
        // closeTcm only asks for the close action; the close broadcast is expected once the
        // service has handled it.
        runService();
        assertTrue(events.contains("close"));
        assertFalse(TcmSdk.isTcmConnected());
    }

    @Test
    public void serverRefusesAnEmptyAppId() throws Exception {
        TcmServer server = new TcmServer(0);
        Recorder recorder = connect("", "127.0.0.1:" + server.port());
        // The server's refusal text becomes the IOException message, which start sends as the fail
        // reason.
        assertTrue(recorder.events.contains("fail app id is empty"));
        assertFalse(TcmSdk.isTcmConnected());
    }

    @Test
    public void absentServerFails() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that nothing listens on, so
        // the connect attempt fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Recorder recorder = connect("demo", "127.0.0.1:" + port);
        assertTrue(recorder.events.get(0).startsWith("fail "));
        assertFalse(TcmSdk.isTcmConnected());
    }
}

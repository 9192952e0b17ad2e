/*
 * Keeps at most one live connection to the server named by the app's TCM_SERVER meta-data and
 * reports its life to the app as broadcasts. start connects and handshakes, publishes the socket,
 * then hands reading to a thread that turns each pushed message into a broadcast. Every close path
 * goes through drop, which clears the socket only while it is still the current one, so each
 * connection announces its close at most once.
 */
package x.y.z.z.e;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.transsion.api.tcm.TcmSdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import x.y.z.z.d.f;
import x.y.z.z.d.j;
import x.y.z.z.d.k;

/**
 * The connection to the TCM server. The client sends its app id and device id (writeUTF);
 * the server answers with an empty string when it accepts, else with the reason it refuses,
 * then pushes each message as its id (writeLong) and its data (writeUTF).
 */
public class a {
    private static final a INSTANCE = new a();
    /**
     * Null whenever no connection is current; volatile so the reader thread and callers see each
     * other's changes.
     */
    private volatile Socket socket;

    public static a getInstance() {
        return INSTANCE;
    }

    public boolean isConnected() {
        return socket != null;
    }

    public void start() {
        // Returns without any broadcast when the open_tcm flag is false or was never saved, or
        // when a connection is already current.
        if (!j.getInstance().getBoolean("open_tcm") || isConnected()) {
            return;
        }
        Context context = k.getContext();
        Socket s = new Socket();
        try {
            String[] server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("TCM_SERVER").split(":");
            s.connect(new InetSocketAddress(server[0], Integer.parseInt(server[1])), 10 * 1000);
            String deviceId = TcmSdk.getDeviceId();
            // Falls back to ANDROID_ID when the given device id is null or empty.
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeUTF(TcmSdk.getAppId());
            out.writeUTF(deviceId);
            DataInputStream in = new DataInputStream(s.getInputStream());
            String refusal = in.readUTF();
            if (!refusal.isEmpty()) {
                throw new IOException(refusal);
            }
            // The socket is published before the success broadcast, so its receivers already see
            // isConnected as true.
            socket = s;
            send(new Intent("TCM_CONNECTION_SUCCESS"));
            // The reader gets s itself rather than the field, so when it fails it ends only its
            // own connection.
            new Thread(() -> read(s, in), "tcm-read").start();
        } catch (Exception e) {
            f.e(e);
            // s may never have been published, so it is closed directly instead of through drop.
            close(s);
            send(new Intent("TCM_CONNECTION_FAIL").putExtra("TCM_FAIL_REASON", e.getMessage()));
        }
    }

    private void read(Socket s, DataInputStream in) {
        try {
            while (true) {
                // Loops until a read throws, which happens when the server closes the stream or
                // when drop closes the socket. In the second case drop has already cleared the
                // field, so end sends no second close broadcast.
                long msgId = in.readLong();
                send(new Intent("TCM_RECEIVER_ACTION_MESSAGE")
                        .putExtra("TCM_RECEIVER_MESSAGE_ID", msgId)
                        .putExtra("TCM_RECEIVER_MESSAGE_DATA", in.readUTF()));
            }
        } catch (IOException e) {
            end(s, "connection lost: " + e);
        }
    }

    /**
     * force drops the current socket without a close broadcast, so start connects anew instead of
     * returning early.
     */
    public void reConnect(boolean force) {
        if (force) {
            drop(socket);
        }
        start();
    }

    public void destroy() {
        end(socket, "tcm service destroyed");
    }

    public void closeFunction() {
        end(socket, "tcm closed");
    }

    private void end(Socket s, String reason) {
        if (drop(s)) {
            send(new Intent("TCM_CONNECTION_CLOSE").putExtra("TCM_FAIL_REASON", reason));
        }
    }

    /** Closes s if it is still the current connection, without telling the app. */
    private synchronized boolean drop(Socket s) {
        // The check and the clear run under one lock, so when closeFunction and the failing reader
        // race for the same socket, only one of them gets true and broadcasts.
        if (s == null || s != socket) {
            return false;
        }
        socket = null;
        close(s);
        return true;
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            f.e(e);
        }
    }

    private static void send(Intent intent) {
        Context context = k.getContext();
        // setPackage limits delivery to receivers in this app's own package.
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}

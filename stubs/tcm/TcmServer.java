// Stand-in for the TCM push server, which can't be had here. It accepts clients that send their app id
// and device id (writeUTF each), answers an empty string or the reason it refuses (writeUTF), and pushes
// each line typed on its standard input to every client as the next id (writeLong) and the line (writeUTF).
// Run: java stubs/tcm/TcmServer.java <port>
package tcm;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TcmServer {
    private final ServerSocket server;
    private final List<DataOutputStream> clients = new CopyOnWriteArrayList<>();
    private long nextId = 1;

    public TcmServer(int port) throws IOException {
        server = new ServerSocket(port);
        new Thread(this::accept).start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            }
        } catch (IOException e) {
            System.out.println("server stopped: " + e.getMessage());
        }
    }

    private void serve(Socket s) {
        String who = "?";
        DataOutputStream out = null;
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            String appId = in.readUTF();
            who = "device " + in.readUTF() + " of app " + appId;
            if (appId.isEmpty()) {
                out.writeUTF("app id is empty");
                System.out.println("refused " + who);
                return;
            }
            synchronized (this) {
                out.writeUTF("");
                clients.add(out);
            }
            System.out.println("connected " + who);
            while (in.read() != -1) {
                // clients send nothing after the handshake; wait until they leave
            }
        } catch (IOException e) {
            System.out.println(who + ": " + e.getMessage());
        } finally {
            if (clients.remove(out)) {
                System.out.println("left " + who);
            }
        }
    }

    public synchronized void push(String message) {
        long id = nextId++;
        for (DataOutputStream out : clients) {
            try {
                out.writeLong(id);
                out.writeUTF(message);
            } catch (IOException e) {
                System.out.println("push failed: " + e.getMessage());
            }
        }
        System.out.println("pushed " + id + " to " + clients.size() + " clients");
    }

    public static void main(String[] args) throws IOException {
        TcmServer server = new TcmServer(Integer.parseInt(args[0]));
        System.out.println("TCM server on port " + server.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            server.push(line);
        }
    }
}

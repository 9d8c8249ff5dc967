/*
 * Serves generated post content over HTTP on a loopback port. checkRunning starts one server
 * thread when needed, waits until it has bound a socket and returns the port. The thread then
 * accepts connections and gives each one its own Client thread. A Client reads request header
 * lines. For a GET whose parsed URL is a WEB view, it answers with a bare HTTP/1.0 200 header
 * followed by the mobilized post content, and a failure while answering sends a 404 line instead.
 * The caller's thread and the server thread share the static server reference and the volatile
 * listening flag.
 */
package ru.qualatix.myreader.text.servers;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import ru.qualatix.common.StreamTools;
import ru.qualatix.myreader.text.UrlParser;
import ru.qualatix.myreader.text.processing.TextSourceHelper;

public final class TinyHttpServer extends Thread {

    public static final String TAG = "ValraZo/Server/Http";

    private volatile boolean listening = false;
    private ServerSocket serverSocket;

    private static volatile TinyHttpServer server;

    /**
     * Starts a new server when none exists or the previous one stopped listening, then polls every
     * 100 ms until run() sets listening or the thread dies. The isAlive check stops a thread that
     * failed before binding from keeping this loop spinning.
     */
    public static int checkRunning() {
        if (server==null||!server.listening) {
            Log.d(TAG,"starting http server");
            server = new TinyHttpServer();
            server.start();
            while (!server.listening && server.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    ;
                }
            }
        }
        return server.serverSocket.getLocalPort();
    }

    private void processRequest(Socket c) {
        Log.d(TAG,"TinyHttpServer#processRequest");
        new Client(c).start();
    }

    private class Client extends Thread {

        private final Socket c;

        private Client(Socket c) {
            this.c = c;
        }

        public void run() {
            BufferedReader in = null;
            BufferedOutputStream outs = null;
            try {
                in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                outs = new BufferedOutputStream(c.getOutputStream());

                String s;
                try {
                    // Reads header lines until end of stream or the blank line that ends the
                    // headers. For "GET /post HTTP/1.1", the second space-separated token,
                    // "/post", is the path handed to UrlParser.
                    while ((s = in.readLine()) != null && s.length() > 0) {
                        if (s.startsWith("GE")) {
                            String match = s.split(" ")[1];
                            UrlParser.ReaderUrl url = UrlParser.parse(match);
                            // Only WEB view URLs get a reply; any other view type leaves the
                            // response empty.
                            if (url.viewType == UrlParser.ViewType.WEB) {
                                outs.write("HTTP/1.0 200 OK\n\n".getBytes("UTF-8"));
                                TextSourceHelper.writeMobilizedContent(outs, url.postId, url.mobilizer);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("ValraZo","TinyHttpServer.error",e);
                    outs.write("HTTP/1.0 404 ERROR\n\n".getBytes("UTF-8"));

                }

            } catch (Exception e) {
                ;
            } finally {
                // The buffered answer goes out before the socket is closed, which closing in does.
                StreamTools.close(outs);
                StreamTools.close(in);
                StreamTools.close(c);
            }
        }
    }

    @Override
    public void run() {
        try {
            serverSocket = bindNotUsed();
            // Set only after binding succeeds, so checkRunning can read serverSocket once it sees
            // this flag.
            listening = true;
            while (true) {
                Socket c = serverSocket.accept();
                processRequest(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing the flag on every exit from the accept loop lets the next checkRunning
            // start a fresh server.
            listening = false;
            StreamTools.close(serverSocket);
        }
    }

    private ServerSocket bindNotUsed() throws IOException {
        int port = 49152;
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        ServerSocket serverSocket;
        while (true) {
            try {
                serverSocket = new ServerSocket(port, 0, loopback);
                break;
            } catch (BindException e) {
                port++;
            }
        }
        return serverSocket;
    }


}

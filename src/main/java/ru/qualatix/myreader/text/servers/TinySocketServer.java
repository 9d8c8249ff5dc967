/*
 * Serves post content over a raw loopback socket with no HTTP framing. checkRunning starts one
 * server thread on demand and returns its port once bound. Each accepted connection gets a Client
 * thread that reads a single newline-terminated path, turns it into content through getContent and
 * writes that content back before closing the connection. getContent returns RSS content for RSS
 * view URLs and cached content for every other view type.
 */
package ru.qualatix.myreader.text.servers;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import ru.qualatix.common.StreamTools;
import ru.qualatix.myreader.text.UrlParser;
import ru.qualatix.myreader.text.processing.TextSourceHelper;

public final class TinySocketServer extends Thread {

    public static final String TAG = "ValraZo/Server/Socket";

    private volatile boolean listening = false;
    private ServerSocket serverSocket;

    private static volatile TinySocketServer server;

    /**
     * Uses the same start-and-wait handshake as the HTTP server: polls every 100 ms until the
     * server thread reports it is listening or has died, then returns the bound port.
     */
    public static int checkRunning() {
        if (server==null||!server.listening) {
            server = new TinySocketServer();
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

    public static StringBuilder getContent(String path) {
        UrlParser.ReaderUrl url = UrlParser.parse(path);
        if (url.viewType== UrlParser.ViewType.RSS) {
            return TextSourceHelper.getRssContent(url.postId, url.imageStatus);
        } else {
            return TextSourceHelper.getCacheContent(url.postId, url.imageStatus);
        }
    }

    private void processRequest(Socket c) {
        new Client(c).start();
    }

    private class Client extends Thread {

        private final Socket s;

        private Client(Socket c) {
            this.s = c;
        }

        public void run() {
            OutputStream outs = null;
            InputStream ins = null;
            try {
                ins = s.getInputStream();

                // The request line must fit the 100-byte buffer. Storing a byte at index 100
                // throws, which lands in the catch below, and nothing is written back.
                byte[] bytes = new byte[100];
                int i = 0;
                while (true) {
                    int b = ins.read();
                    if (b==-1) break;
                    bytes[i] = (byte)b;
                    // The newline is stored but not counted, so the path string excludes it. At
                    // end of stream the string keeps every byte read so far.
                    if (bytes[i]=='\n') break;
                    ++i;
                }
                outs = s.getOutputStream();
                String match = new String(bytes,0,i);
                StringBuilder content = getContent(match);
                // The content goes out with no header or length; the peer sees its end when the
                // socket is closed in finally.
                StreamTools.write(content, outs);
            } catch (Exception e) {
                Log.e(TAG, "Error while processing", e);
            } finally {
                StreamTools.close(ins);
                StreamTools.close(outs);
                StreamTools.close(s);
            }
        }
    }

    @Override
    public void run() {
        try {
            serverSocket = bindNotUsed();
            // Set only after binding, so checkRunning never reads the port from an unbound server.
            listening = true;
            while (true) {
                Socket c = serverSocket.accept();
                processRequest(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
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

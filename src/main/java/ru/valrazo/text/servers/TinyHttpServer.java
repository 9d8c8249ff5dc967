/*
 * Runs one background HTTP server on the loopback address that serves post content to local
 * clients. checkRunning starts the thread when none is listening and waits for the bind; run hands
 * each accepted socket to the ModernAsyncTask pool, where handleRequest parses the path with
 * UrlParser. WEB paths write mobilized content to the socket and the post's post.html, then update
 * the DAO; RSS and CACHED paths write TextSourceHelper content.
 */
package ru.valrazo.text.servers;

import android.support.v4.content.ModernAsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.client.HttpClient;

import ru.common.HttpTools;
import ru.common.StreamTools;
import ru.common.string.StringContainer;
import ru.valrazo.ValraZo;
import ru.valrazo.data.StorageTools;
import ru.valrazo.text.UrlParser;
import ru.valrazo.text.processing.TextSourceHelper;
import ru.logs.Logs;

public final class TinyHttpServer extends Thread {
	public static final String TAG = "Server/Http";
	private static volatile TinyHttpServer server;
	private ServerSocket serverSocket;
	/**
	 * Set only once the socket is bound and cleared when run exits, so checkRunning treats a dead
	 * or still-binding server as not listening.
	 */
	private volatile boolean listening = false;

	/**
	 * Polls every 100 ms until the new thread is listening or has died, then returns the bound
	 * port; an interrupt just resumes the wait.
	 */
	public static int checkRunning() {
		if (server == null || !server.listening) {
			Logs.d(TAG, "starting http server");
			server = new TinyHttpServer();
			server.start();
			while (!server.listening && server.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					//noinspection UnnecessaryContinue,UnconditionalJumpStatement
					continue;
				}
			}
		}
		return server.serverSocket.getLocalPort();
	}

	private ServerSocket bindNotUsed() throws IOException {
		// Tries ports upward from 49152, the start of the dynamic range, until a bind succeeds,
		// e.g. with 49152 and 49153 taken it returns 49154; backlog 0 lets the platform pick its
		// default.
		int port = 49152;
		final InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
		while (true) {
			try {
				//noinspection IOResourceOpenedButNotSafelyClosed
				return new ServerSocket(port, 0, loopback);
			} catch (final BindException e) {
				port++;
			}
		}
	}

	@Override
	public void run() {
		try {
			serverSocket = bindNotUsed();

			listening = true;

			// Only an exception leaves this loop; the finally then resets listening so the next
			// checkRunning starts a fresh server.
			for (; ; ) {
				final Socket c = serverSocket.accept();
				if (Logs.enabled) {
					Logs.d(TAG, "handleRequest() socket=" + c);
				}
				ModernAsyncTask.THREAD_POOL_EXECUTOR.execute(new RequestHandler(c));
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			listening = false;
			StreamTools.close(serverSocket);
		}
	}

	private void handleRequest(final Socket c) {
		BufferedReader in = null;
		OutputStream out = null;
		OutputStream fileOut = null;
		UrlParser.ReaderUrl contentUrl = null;
		try {
			in = new BufferedReader(new InputStreamReader(c.getInputStream()));
			out = new BufferedOutputStream(c.getOutputStream());
			try {
				final String line = in.readLine();
				// Only a request line starting with GE is served; anything else gets no reply
				// before the socket closes, and a closed stream gives a null line that the catch
				// below answers with 404.
				if (line.length() > 0 && line.startsWith("GE")) {
					final String[] tokens = line.split(" ");
					final String s = tokens[1];
					// the status line is omitted only when the third token is "NOT"
					final boolean http = tokens.length == 2 || tokens.length >= 3 && !"NOT".equals(tokens[2]);
					final UrlParser.ReaderUrl url = UrlParser.parse(s);
					if (Logs.enabled) {
						Logs.d(TAG, "handling req: " + s + "; socket=" + c);
					}
					if (url.viewType == UrlParser.ViewType.WEB) {
						if (http) {
							out.write("HTTP/1.0 200 OK\n\n".getBytes("UTF-8"));
						}
						final File file = new File(StorageTools.getPostSdFolder(url.postId));
						if (!file.exists()) {
							file.mkdirs();
						}
						fileOut = new FileOutputStream(new File(file, "post.html"));
						final HttpClient client = HttpTools.newClient();
						// The file stream and the socket stream are passed together as output
						// targets.
						TextSourceHelper.writeMobilizedContent(url.full, client, new OutputStream[]{fileOut, out}, url.postId, url.mobilizer);
						// Set only after the write returns, so the content flag is updated only
						// for a WEB request that finished without an exception.
						contentUrl = url;
					} else if (url.viewType == UrlParser.ViewType.RSS || url.viewType == UrlParser.ViewType.CACHED) {
						if (http) {
							out.write("HTTP/1.0 200 OK\n\n".getBytes("UTF-8"));
						}
						final StringContainer content = getContent(url);
						StreamTools.write(content, out);
					}
				}
			} catch (final Exception e) {
				if (Logs.enabled) {
					Logs.d(TAG, "TinyHttpServer.error " + e, e);
				}
				out.write("HTTP/1.0 404 ERROR\n\n".getBytes("UTF-8"));
			}
		} catch (final Exception e1) {
			if (Logs.enabled) {
				Logs.d(TAG, "error while processing request", e1);
			}
		} finally {
			StreamTools.close(in);
			StreamTools.close(fileOut);
			StreamTools.close(out);
			StreamTools.close(c);
		}
		// Runs after every stream and the socket are closed, so the client has its response before
		// the DAO call.
		if (contentUrl != null) {
			ValraZo.getNewSyncDao().updateContentLoaded(contentUrl.postId, false);
		}
	}

	/**
	 * RSS calls getRssContent with the full flag; every other view type goes to getCacheContent,
	 * which gets no full flag.
	 */
	public static StringContainer getContent(UrlParser.ReaderUrl url) {
		return url.viewType == UrlParser.ViewType.RSS ?
				TextSourceHelper.getRssContent(url.postId, url.imageStatus, url.full)
				:
				TextSourceHelper.getCacheContent(url.postId, url.imageStatus);
	}

	/**
	 * Pool job with fixed priority -20; compareTo orders by priority ascending, so against a
	 * priority of 5 it returns -1 and against another -20 it returns 0.
	 */
	private class RequestHandler implements Runnable, Comparable<ModernAsyncTask.HasPriority>, ModernAsyncTask.HasPriority {
		private final Socket c;

		public RequestHandler(Socket c) {
			this.c = c;
		}

		@Override
		public void run() {
			handleRequest(c);
		}

		@Override
		public int compareTo(ModernAsyncTask.HasPriority another) {
			return getTaskPriority() > another.getTaskPriority() ? 1 : getTaskPriority() == another.getTaskPriority() ? 0 : -1;
		}

		@Override
		public int getTaskPriority() {
			return -20;
		}
	}
}

package ru.qualatix.common;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Text is read and written as UTF-8.
 */
public class StreamTools {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Null-safe; a failure while closing is ignored.
	 */
	public static void close(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			// ignored
		}
	}

	/**
	 * Socket is Closeable only from API 19.
	 */
	public static void close(Socket s) {
		if (s == null) return;
		try {
			s.close();
		} catch (IOException e) {
			// ignored
		}
	}

	/**
	 * ServerSocket is Closeable only from API 19.
	 */
	public static void close(ServerSocket s) {
		if (s == null) return;
		try {
			s.close();
		} catch (IOException e) {
			// ignored
		}
	}

	/**
	 * Copies until the end of in. Neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	public static void writeFromString(String s, OutputStream out) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}

	public static void write(CharSequence s, OutputStream out) throws IOException {
		out.write(s.toString().getBytes("UTF-8"));
	}

	/**
	 * Reads the whole stream. sizeHint is only the initial capacity; a value below 1 means unknown.
	 */
	public static StringBuilder readToBuilder(InputStream in, long sizeHint) throws IOException {
		StringBuilder sb = new StringBuilder(sizeHint > 0 && sizeHint < Integer.MAX_VALUE ? (int) sizeHint : 16);
		Reader reader = new InputStreamReader(in, "UTF-8");
		char[] buffer = new char[BUFFER_SIZE];
		int n;
		while ((n = reader.read(buffer)) != -1) {
			sb.append(buffer, 0, n);
		}
		return sb;
	}

	/**
	 * Like readToBuilder; -1 means the size is unknown.
	 */
	public static String readToString(InputStream in, int sizeHint) throws IOException {
		return readToBuilder(in, sizeHint).toString();
	}
}

/*
 * Helpers for classifying failures: one unwraps runtime and execution wrappers to reach the
 * underlying cause, the other tells whether a single throwable is one of a fixed set of socket,
 * DNS, HTTP or parse errors.
 */
package ru.qualatix.common;

import java.net.HttpRetryException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.concurrent.ExecutionException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

public class ExceptionTools {

	/**
	 * Unwraps only while the current throwable is a RuntimeException or ExecutionException, and a
	 * self-referencing cause stops the walk; e.g.
	 * RuntimeException(ExecutionException(IOException)) yields the IOException, but an IOException
	 * wrapping another cause is returned as is.
	 */
	public static Throwable extractRootCause(Throwable t) {
		if (t.getCause()==null || t.getCause()==t) return t;
		if (t instanceof RuntimeException) return extractRootCause(t.getCause());
		if (t instanceof ExecutionException) return extractRootCause(t.getCause());
		return t;
	}
	
	public static boolean isNetworkError(Throwable t){
		return t instanceof SocketException || 
			t instanceof SocketTimeoutException || 
			t instanceof UnknownHostException || 
			t instanceof HttpRetryException ||
			t instanceof ProtocolException ||
			t instanceof UnknownServiceException ||
			t instanceof NoHttpResponseException ||
			t instanceof ConnectTimeoutException ||
			t.toString().contains("ExpatParser$ParseException");
	}
	
	
	
}

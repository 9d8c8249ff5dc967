/*
 * Builds Apache HttpClient objects: a multi-threaded client with fixed timeouts, and GET or
 * form-encoded POST requests from parameter maps or lists. newThreadSafeClient creates one params
 * object and passes it to both the connection manager and the client, so the manager's changes to
 * it apply to the client too. Requests are only built here; nothing is executed.
 */
package ru.qualatix.common;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpTools {
	public static final int MAX_CONNECTION_NUMBER = 100; 
	
	public static DefaultHttpClient newThreadSafeClient() {
	    HttpParams params = newParams();

	    return new DefaultHttpClient(newConnectionManager(params), params);
	}
	
	/**
	 * Connect timeout is 20 s and socket read timeout is 30 s; each call returns a fresh params
	 * object.
	 */
	public synchronized static HttpParams newParams(){
		HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 30000);
		ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTION_NUMBER);
		return params;
	}
	
	/**
	 * Overwrites the max-total-connections value in the given params with 6, so a client from
	 * newThreadSafeClient gets 6 rather than MAX_CONNECTION_NUMBER; plain sockets are registered
	 * on port 80 and SSL on 443.
	 */
	public synchronized static ThreadSafeClientConnManager newConnectionManager(HttpParams params){
		SchemeRegistry reg = new SchemeRegistry();
	    ConnManagerParams.setMaxTotalConnections(params, 6);
	    reg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    reg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return new ThreadSafeClientConnManager(params, reg);
	}
	
	public static HttpPost post(String url, List<NameValuePair> params) throws UnsupportedEncodingException {
		HttpPost post = new HttpPost(url);
		// A null list yields a POST with an empty form body.
		if (params==null) params = Collections.emptyList();
		
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		post.setEntity(entity);
		return post;
	}
	
	public static HttpGet get(String url, Map<String,String> params) throws UnsupportedEncodingException {
		if (params==null) params=Collections.emptyMap();
		
		boolean first = true;
		for (String s : params.keySet()) {
			url += (first? "?" : "&") + s +"="+ params.get(s);
			first = false;
		}

		return new HttpGet(url);
	}
	
	public static HttpPost post(String url, Map<String,String> params) throws UnsupportedEncodingException {
		HttpPost post = new HttpPost(url);
		if (params==null) params=Collections.emptyMap();
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(params.size());

		for (String s : params.keySet()) nvps.add(new BasicNameValuePair(s, params.get(s)));
		
		UrlEncodedFormEntity ueentity = new UrlEncodedFormEntity(nvps, "UTF-8");
		post.setEntity(ueentity);
		
		post.setHeader("User-Agent", "ValraZo gzip client");
					
		return post;
	}

}

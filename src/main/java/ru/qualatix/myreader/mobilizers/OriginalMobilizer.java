package ru.qualatix.myreader.mobilizers;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Loads the page itself in one part: a complete document, so the caller adds no header or footer.
 */
final class OriginalMobilizer implements Mobilizer {

	public MobilizedContent loadPart(HttpClient client, String pageUrl, MobilizedContent previous) throws IOException {
		return new MobilizedContent(new StringBuilder(get(client, pageUrl)), pageUrl, null, false);
	}

	/**
	 * Body of a GET as text, UTF-8 unless the response names its charset. Any status but 200 is an
	 * IOException.
	 */
	static String get(HttpClient client, String url) throws IOException {
		HttpResponse response = client.execute(new HttpGet(url));
		HttpEntity entity = response.getEntity();
		// Read even on an error status, so the connection goes back to the pool.
		String body = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
		int status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK) {
			throw new IOException("HTTP " + status + " for " + url);
		}
		return body;
	}
}

package ru.qualatix.sync.load;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import ru.qualatix.sync.SyncContext;

/**
 * A file fetched by HTTP GET from its URL with the batch's shared client.
 */
final class FileToDownload extends DownloadTask {
	
	private final HttpClient client;
	private final String url;
	
	FileToDownload(HttpClient client, long postId, String url, String fileName, SyncContext context) {
		super(postId, fileName, context);
		this.client = client;
		this.url = url;
	}
	
	@Override
	public String getUniqueId()
	{
		// The URL, so a URL that failed is not fetched again in the same batch.
		return url;
	}
	
	/**
	 * A status other than 2xx throws an IOException, so it is not retried.
	 */
	@Override
	public InputStream openStream(Context ctx) throws IOException {
		final HttpGet get = new HttpGet(url);
		final HttpResponse response = client.execute(get);
		final int code = response.getStatusLine().getStatusCode();
		final HttpEntity entity = response.getEntity();
		if (code < 200 || code >= 300 || entity == null)
		{
			get.abort();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return entity.getContent();
	}

	@Override
	public void write(OutputStream out) throws IOException {
		// Not called: openStream never returns null.
		throw new UnsupportedOperationException();
	}

}

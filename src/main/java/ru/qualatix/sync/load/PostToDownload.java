/*
 * Download of one post's mobilized content: it has no stream, so RealLoadTask calls write, which
 * has the sync context write the content for the post id with the chosen mobilizer.
 */
package ru.qualatix.sync.load;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.qualatix.myreader.mobilizers.Mobilizers;
import ru.qualatix.sync.SyncContext;

public final class PostToDownload extends DownloadTask {
	
	private final Mobilizers mobilizer;
	
	PostToDownload(long postId, String fileName, SyncContext context, Mobilizers mobilizer) {
		super(postId, fileName, context);
		this.mobilizer = mobilizer;
	}
	
	@Override
	public String getUniqueId()
	{
		// The post id alone is the key, so a failure for a post marks that post as failed for the
		// rest of the run.
		return String.valueOf(postId);
	}
	
	@Override
	public String toString()
	{
		return "CachedPost#" + postId;
	}
	
	@Override
	public InputStream openStream(Context ctx) throws IOException {
		// Returning null makes RealLoadTask call write instead of copying from a stream.
		return null;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		context.writeMobilizedContent(out, postId, mobilizer);
	}

}

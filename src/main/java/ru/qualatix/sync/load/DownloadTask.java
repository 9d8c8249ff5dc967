/*
 * Base for one file to fetch for a post: RealLoadTask writes it into the post's folder as
 * fileName, copying from openStream when that returns a stream and calling write otherwise, and
 * keeps the outcome in the loaded and success flags.
 */
package ru.qualatix.sync.load;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.qualatix.sync.SyncContext;

abstract class DownloadTask {
	
	public final long postId;
	public final String fileName;
	public final SyncContext context;
	
	/**
	 * Set by the loader after the file's last attempt, whether or not it succeeded.
	 */
	private boolean loaded;
	public boolean isLoaded()
	{
		return loaded;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}
	
	/**
	 * True only when the file's last attempt wrote it without an exception.
	 */
	private boolean success;
	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}
	
	DownloadTask(long postId, String fileName, SyncContext context) {
		this.postId = postId;
		this.fileName = fileName;
		this.context = context;
	}
	
	@Override
	public String toString()
	{
		return fileName;
	}
	
	/**
	 * Key under which RealLoadTask remembers a failed download, so that later tasks with an equal
	 * key are skipped as failed.
	 */
	public abstract String getUniqueId();
	
	public abstract InputStream openStream(Context ctx) throws IOException;
	
	public abstract void write(OutputStream out) throws IOException;

}

/*
 * Finds posts without downloaded images, scans each post's text for img tags, and queues every
 * image URL that yields a file name as a FileToDownload on one shared HTTP client. The scan runs
 * inside a callback that adds directly to the shared download list and post map, so a post enters
 * the map only if at least one image was queued for it. A RealLoadTask then downloads everything
 * and reports each post once all of its images are done. The client is shut down on the
 * storage-error path and after the child task has been waited on.
 */
package ru.qualatix.sync.load;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.http.client.HttpClient;

import ru.qualatix.common.HttpTools;
import ru.qualatix.common.PostTools;
import ru.qualatix.common.RegexpTools;
import ru.qualatix.sync.AbstractSyncTask;
import ru.qualatix.sync.MainSyncTask;
import ru.qualatix.sync.SyncTaskType;

public final class LoadImagesTask extends AbstractSyncTask {

	public LoadImagesTask(MainSyncTask parent) {
		super(parent);
	}

	@Override
	public int getPriority() {
		return 10;
	}
	
	@Override
	protected SyncTaskType getTaskType() {
		return SyncTaskType.LOAD_IMAGES;
	}

	@Override
	protected void doInBackground0() throws Exception
	{
		final boolean onlyForUnread = ap.loadContentUnread;
		
		final File nomediaFile = new File(PostTools.getSdHome(), ".nomedia");
		if (!nomediaFile.exists())
		{
			nomediaFile.getParentFile().mkdirs();
			new FileOutputStream(nomediaFile).close();
		}
		
		final List<DownloadTask> images = new LinkedList<DownloadTask>();
		final Map<Long, List<DownloadTask>> postMap = new HashMap<Long, List<DownloadTask>>();
		
		int maxCount = ap.maxContentNumber;
		if (maxCount == 0)
		{
			maxCount = Integer.MAX_VALUE;
		}
		
		final Cursor c = dao.fetchPostsNoImages(account.id, ap.loadImages, onlyForUnread);
		final HttpClient client = HttpTools.newThreadSafeClient();
		try
		{
			while (c.moveToNext())
			{
				final long postId = c.getLong(0);
				
				// A new processor is made for each row so that it captures that row's postId;
				// RegexpTools.process calls it for each span from "<img" to ">".
				final RegexpTools.SpecialProcessor processor = new RegexpTools.SpecialProcessor() {
					
					@Override
					public String process(StringBuilder s, int startIndex, int endIndex) {
						try
						{
							final String imgTag = s.substring(startIndex, endIndex);
							
							final Matcher imgMatcher = RegexpTools.srcPattern.matcher(imgTag);
							
							while (imgMatcher.find())
							{
								final String src = imgMatcher.group(1);
								// A null name means the URL gives no usable file name, and that
								// URL is skipped.
								final String fileName = PostTools.getFileName(src, 3);
								
								if (fileName != null)
								{
									final DownloadTask toDownload = new FileToDownload(client, postId, src, fileName, LoadImagesTask.this.context);
									
									images.add(toDownload);
									
									List<DownloadTask> listByPost = postMap.get(postId);
									if (listByPost == null)
									{
										// An initial capacity of 5 is only a size hint; the list
										// still grows when a post has more images.
										listByPost = new ArrayList<DownloadTask>(5);
										postMap.put(postId, listByPost);
									}
									listByPost.add(toDownload);
								}
							}
							
							// The second pattern is run on the same tag text, and whatever it
							// matches is queued just like a match of the first pattern.
							final Matcher imgMatcher2 = RegexpTools.srcPattern2.matcher(imgTag);
							
							while (imgMatcher2.find())
							{
								final String src = imgMatcher2.group(1);
								final String fileName = PostTools.getFileName(src, 3);
								
								if (fileName != null)
								{
									final DownloadTask toDownload = new FileToDownload(client, postId, src, fileName, LoadImagesTask.this.context);
									
									images.add(toDownload);
									
									List<DownloadTask> listByPost = postMap.get(postId);
									if (listByPost == null)
									{
										listByPost = new ArrayList<DownloadTask>(5);
										postMap.put(postId, listByPost);
									}
									listByPost.add(toDownload);
								}
							}
							
							return null;
						}
						catch (Exception e)
						{
							// Checked exceptions are wrapped because process declares none; the
							// wrapper ends the whole task, and the cursor is still closed.
							throw new RuntimeException(e);
						}
					}
				};
				
				final StringBuilder summary;
				// A value of 1 in column 18 makes the scan read the dao's cached text; otherwise
				// it reads the post's RSS content.
				if (c.getInt(18) == 1)
				{
					summary = dao.getCached(postId);
				}
				else
				{
					summary = dao.getRssContent(postId);
				}
				// A post with no text is scanned for nothing and adds no downloads.
				if (summary != null)
				{
					RegexpTools.process(summary, "<img", ">", processor);
				}
				
				// Only posts with at least one queued image count, and the check runs after the
				// whole post is scanned, so every image of the last counted post is kept.
				if (postMap.keySet().size() >= maxCount)
				{
					break;
				}
			}
		}
		finally
		{
			c.close();
		}
		
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// The client is shut down here because the throw skips the shutdown at the end of the
			// method.
			client.getConnectionManager().shutdown();
			throw new RuntimeException("Can't download files. Storage state = " + Environment.getExternalStorageState());
		}
		if (images.size() != 0)
		{
			final RealLoadTask loadTask = new RealLoadTask(parent, images, postMap, new ImagesLoadListener());
			loadTask.execute();
			newTask(loadTask);
			loadTask.get();
		}
		// This shutdown comes after get, because the queued downloads use this client.
		client.getConnectionManager().shutdown();
	}

}

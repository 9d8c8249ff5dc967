/*
 * Finds posts whose content is not yet loaded, picks a mobilizer for each, and has a RealLoadTask
 * write each post as post.html in that post's folder. Cursor rows become one flat download list
 * plus a map from post id to that post's downloads, and each post yields exactly one download.
 * Storage is checked only after the cursor is closed, and the child task is created, started and
 * awaited only when at least one post was found.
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

import ru.qualatix.common.PostTools;
import ru.qualatix.myreader.mobilizers.Mobilizers;
import ru.qualatix.myreader.queries.Posts.DownloadContentQuery;
import ru.qualatix.sync.AbstractSyncTask;
import ru.qualatix.sync.MainSyncTask;
import ru.qualatix.sync.SyncTaskType;

public final class LoadContentTask extends AbstractSyncTask {
	
	public LoadContentTask(MainSyncTask parent) {
		super(parent);
	}

	@Override
	public int getPriority() {
		return 10;
	}
	
	@Override
	protected SyncTaskType getTaskType() {
		return SyncTaskType.LOAD_CONTENT;
	}

	@Override
	protected void doInBackground0() throws Exception
	{
		final boolean onlyForUnread = ap.loadContentUnread;
		
		// An empty .nomedia file keeps Android's media scanner out of the storage home; mkdirs
		// runs first so that the stream can create the file.
		final File nomediaFile = new File(PostTools.getSdHome(), ".nomedia");
		if (!nomediaFile.exists())
		{
			nomediaFile.getParentFile().mkdirs();
			new FileOutputStream(nomediaFile).close();
		}
		
		final List<DownloadTask> contentList = new LinkedList<DownloadTask>();
		final Map<Long, List<DownloadTask>> postMap = new HashMap<Long, List<DownloadTask>>();
		
		int maxCount = ap.maxContentNumber;
		// A setting of 0 means no limit.
		if (maxCount == 0)
		{
			maxCount = Integer.MAX_VALUE;
		}
		
		final Cursor c = dao.fetchNotLoadedPosts(account.id, ap.loadContent, onlyForUnread);
		try
		{
			while (c.moveToNext())
			{
				final boolean custom = c.getInt(DownloadContentQuery.CUSTOM_SETTINGS) == 1;
				final long postId = c.getLong(DownloadContentQuery._ID);
				
				Mobilizers mobilizer = ap.mobilizer;
				// A post with its own settings uses the mobilizer named in its row; a null or
				// unknown name makes valueOf throw, and the fixed fallback constant is used
				// instead.
				if (custom)
				{
					try
					{
						mobilizer = Mobilizers.valueOf(c.getString(DownloadContentQuery.MOBILIZER));
					}
					catch (Exception e)
					{
						mobilizer = Mobilizers.INSTAPAPER;
					}
				}
				
				final DownloadTask toDownload = new PostToDownload(postId, "post.html", context, mobilizer);
				
				contentList.add(toDownload);
				
				List<DownloadTask> listByPost = postMap.get(postId);
				if (listByPost == null)
				{
					listByPost = new ArrayList<DownloadTask>(1);
					postMap.put(postId, listByPost);
				}
				listByPost.add(toDownload);
				
				// Counts distinct posts, so with a limit of 2 the loop stops right after the
				// second post's row is added.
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
			throw new RuntimeException("Can't download files. Storage state = " + Environment.getExternalStorageState());
		}

		if (contentList.size() != 0)
		{
			// The method returns only after get returns, so this task does not finish before the
			// child has been waited on.
			final RealLoadTask loadTask = new RealLoadTask(parent, contentList, postMap, new ContentLoadListener());
			loadTask.execute();
			newTask(loadTask);
			loadTask.get();
		}
	}

}

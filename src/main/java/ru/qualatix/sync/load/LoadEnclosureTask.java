/*
 * Collects audio and video enclosures that are not yet downloaded, filters each row by its type
 * and by either the post's own flags or the account-wide ones, and hands the survivors to a
 * RealLoadTask. Each kept row becomes a FileToDownload, named from its URL, that shares one
 * thread-safe HTTP client. Downloads are also grouped by post id, so a post is reported done only
 * when all of its enclosures are. The client is shut down on both exit paths shown: before the
 * storage error is thrown, and after the child task has been waited on.
 */
package ru.qualatix.sync.load;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;

import ru.qualatix.common.HttpTools;
import ru.qualatix.common.PostTools;
import ru.qualatix.sync.AbstractSyncTask;
import ru.qualatix.sync.MainSyncTask;
import ru.qualatix.sync.SyncTaskType;

public final class LoadEnclosureTask extends AbstractSyncTask {
	
	public LoadEnclosureTask(MainSyncTask parent) {
		super(parent);
	}

	@Override
	public int getPriority() {
		return 10;
	}
	
	@Override
	protected SyncTaskType getTaskType() {
		return SyncTaskType.LOAD_PODCASTS;
	}

	@Override
	protected void doInBackground0() throws Exception
	{
		final boolean onlyForUnread = ap.loadContentUnread;
		
		// The dao query is passed "1" when either audio or video loading is on, and "0" when both
		// are off.
		final String loadEnclosure = (ap.loadAudio || ap.loadVideo) ? "1" : "0";
		
		final File nomediaFile = new File(PostTools.getSdHome(), ".nomedia");
		if (!nomediaFile.exists())
		{
			nomediaFile.getParentFile().mkdirs();
			new FileOutputStream(nomediaFile).close();
		}
		
		final List<DownloadTask> downloads = new LinkedList<DownloadTask>();
		final Map<Long, List<DownloadTask>> postMap = new HashMap<Long, List<DownloadTask>>();
		
		int maxCount = ap.maxContentNumber;
		if (maxCount == 0)
		{
			maxCount = Integer.MAX_VALUE;
		}
		
		final Cursor c = dao.fetchNotLoadedEnclosures(account.id, loadEnclosure, onlyForUnread);
		final HttpClient httpClient = HttpTools.newThreadSafeClient();
		try
		{
			while (c.moveToNext())
			{
				// A value of 1 in column 19 selects the row's own per-type flags over the
				// account-wide ones.
				final boolean customSettings = c.getInt(19) == 1;
				
				// enclosure type: 1 = video, 2 = audio
				boolean load = true;
				// With per-post settings, column 25 decides for type 1 and column 24 for type 2;
				// any other type is always loaded in either branch.
				if (customSettings)
				{
					if (c.getInt(16) == 1)
					{
						load = c.getInt(25) == 1;
					}
					else if (c.getInt(16) == 2)
					{
						load = c.getInt(24) == 1;
					}
				}
				else
				{
					if (c.getInt(16) == 1)
					{
						load = ap.loadVideo;
					}
					else if (c.getInt(16) == 2)
					{
						load = ap.loadAudio;
					}
				}
				
				if (!load) continue;
				
				final long postId = c.getLong(0);
				
				// Column 15 holds the enclosure URL; if it is malformed, new URL throws, which
				// ends the whole task, and the finally block still closes the cursor.
				final DownloadTask toDownload = new FileToDownload(httpClient, postId, c.getString(15), PostTools.getFileName(new URL(c.getString(15))), context);
				
				downloads.add(toDownload);
				
				List<DownloadTask> listByPost = postMap.get(postId);
				if (listByPost == null)
				{
					listByPost = new ArrayList<DownloadTask>(1);
					postMap.put(postId, listByPost);
				}
				listByPost.add(toDownload);
				
				// With a limit of 3, the loop stops as soon as a third distinct post gets a
				// download; skipped rows do not count toward the limit.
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
		
		// The client is shut down here because the throw skips the shutdown at the end of the
		// method.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			httpClient.getConnectionManager().shutdown();
			throw new RuntimeException("Can't download files. Storage state = " + Environment.getExternalStorageState());
		}
		if (downloads.size() != 0)
		{
			final RealLoadTask loadTask = new RealLoadTask(parent, downloads, postMap, new EnclosureLoadListener());
			loadTask.execute();
			newTask(loadTask);
			loadTask.get();
		}
		// This shutdown comes after get, because the downloads run by the child task use this
		// client.
		httpClient.getConnectionManager().shutdown();
	}

}

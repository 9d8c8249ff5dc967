/*
 * Downloads a list of files in order, each into its post's folder, and reports to a LoadListener
 * as each post's files all finish. Each file gets up to RETRY_COUNT attempts, and its unique id is
 * added to errorFiles when it fails, so later files with the same id are not tried. After every
 * attempt, the file's flags are updated and the post's group in postMap is checked; when all the
 * files in the group are loaded, the listener receives the post id and whether any file in it
 * failed. Progress is published as a fraction of the list every PROGRESS_COUNT files.
 */
package ru.qualatix.sync.load;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.qualatix.common.PostTools;
import ru.qualatix.common.StreamTools;
import ru.qualatix.sync.AbstractSyncTask;
import ru.qualatix.sync.MainSyncTask;
import ru.qualatix.sync.SyncTaskType;

public final class RealLoadTask extends AbstractSyncTask {
	
	public static final int RETRY_COUNT = 3;
	public static final int PROGRESS_COUNT = 5;
	public static final int GC_COUNT = Integer.MAX_VALUE;

	/**
	 * Holds the unique ids of downloads that used up their attempts; it is filled only after a
	 * file's retry loop ends.
	 */
	private final List<String> errorFiles = new LinkedList<String>();

	private final LoadListener loadListener;
	private final List<DownloadTask> files;
	private final Map<Long, List<DownloadTask>> postMap;
	
	public RealLoadTask(MainSyncTask parent, List<DownloadTask> files, Map<Long, List<DownloadTask>> postMap, LoadListener loadListener) {
		super(parent);
		this.loadListener = loadListener;
		this.files = files;
		this.postMap = postMap;
	}
	
	@Override
	public boolean hasProgress() {
		return true;
	}
	
	@Override
	public int getPriority() {
		return 10;
	}
	
	@Override
	protected SyncTaskType getTaskType() {
		return SyncTaskType.LOAD_FILES;
	}

	@Override
	protected void doInBackground0() throws Exception
	{
		int loaded = 0;
		int gcCounter = 0;
		int progressCounter = 0;
		int cnt = 0;
		for (final DownloadTask file : files)
		{
			// Cancellation is checked only between files, so a file already in progress is
			// finished first.
			if (isCancelled())
			{
				break;
			}
			
			final File postDir = new File(PostTools.getPostSdFolder(file.postId));
			postDir.mkdirs();
			
			boolean loadedOk = false;
			
			int errorCount = 0;
			// An id already in errorFiles is not tried again and counts as failed. Non-I/O
			// exceptions allow up to RETRY_COUNT attempts.
			while (errorCount < RETRY_COUNT)
			{
				InputStream is = null;
				FileOutputStream fos = null;
				loadedOk = false;
				try
				{
					// This check comes before the output file is opened, so a skipped id does not
					// create or truncate a file.
					if (errorFiles.contains(file.getUniqueId()))
					{
						errorCount = RETRY_COUNT;
						break;
					}
					fos = new FileOutputStream(new File(postDir, file.fileName));
					is = file.openStream(ctx);
					
					// A null stream means the task produces its own bytes through write.
					if (is == null)
					{
						file.write(fos);
					}
					else
					{
						StreamTools.copy(is, fos);
					}
					
					fos.flush();
					loadedOk = true;
					break;
				}
				catch (Exception e)
				{
					Log.e("SyncNewsTask", "RealLoadTask: Error while loading data", e);
					errorCount++;
					// Other exceptions leave errorCount below RETRY_COUNT, so the loop reopens and
					// truncates the file for another attempt.
					if (e instanceof IOException)
					{
						// I/O errors are not retried
						errorCount = RETRY_COUNT;
						break;
					}
				}
				finally
				{
					// This runs after every attempt, including the break on success. The file
					// counts as loaded, and its post as done, only after its last attempt.
					StreamTools.close(is);
					StreamTools.close(fos);

					// Example: a non-I/O failure on attempt 1 gives errorCount 1 and loadedOk
					// false, so the file stays not loaded; a success on attempt 2 sets both flags
					// to true.
					file.setLoaded(loadedOk || errorCount >= RETRY_COUNT);
					file.setSuccess(loadedOk);
					
					final List<DownloadTask> filesByPost = postMap.get(file.postId);
					boolean allLoaded = true;
					boolean hasErrors = false;
					// The loop stops at the first file that is not loaded, so hasErrors counts
					// only when every file in the group is done.
					for (final DownloadTask relatedByPost : filesByPost)
					{
						if (!relatedByPost.isLoaded())
						{
							allLoaded = false;
							break;
						}
						if (!relatedByPost.isSuccess())
						{
							hasErrors = true;
						}
					}
					if (allLoaded)
					{
						loaded++;
						// With PROGRESS_COUNT 5, the fifth completed post fires the intermediate
						// event before its own onContentLoaded call, and the counter restarts at
						// 0.
						if (loaded == PROGRESS_COUNT)
						{
							loaded = 0;
							loadListener.onIntermediateEvent(context);
						}
						loadListener.onContentLoaded(file.postId, hasErrors, dao);
					}
				}
			}
			
			if (errorCount >= RETRY_COUNT)
			{
				errorFiles.add(file.getUniqueId());
			}
			
			gcCounter++;
			cnt++;
			progressCounter++;

			// Example: with 12 files, progress is published after the 5th file (about 0.42) and
			// after the 10th (about 0.83); the last two files publish nothing inside the loop.
			double progress = (double) cnt / files.size();

			if (progressCounter == PROGRESS_COUNT)
			{
				progressCounter = 0;
				publishProgress(progress);
			}
			if (gcCounter == GC_COUNT)
			{
				gcCounter = 0;
				System.gc();
			}
		}
		// A final intermediate event covers the posts finished since the last multiple of
		// PROGRESS_COUNT.
		loadListener.onIntermediateEvent(context);
	}

}

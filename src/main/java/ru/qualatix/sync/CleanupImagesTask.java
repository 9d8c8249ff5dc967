/*
 * Deletes stored post data that no longer matches a post id in the database. It first collects
 * directories under the SD home whose names are not known post ids. It then collects post-storage
 * files whose names, minus the last five characters, are not known ids. Finally it deletes each
 * collected entry and publishes progress.
 */
package ru.qualatix.sync;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;
import java.util.List;

import ru.qualatix.common.FileTools;
import ru.qualatix.common.PostTools;

public final class CleanupImagesTask extends AbstractSyncTask {

	protected CleanupImagesTask(MainSyncTask parent) {
		super(parent);
	}

	@Override
	public boolean hasProgress() {
		return true;
	}

	@Override
	public int getPriority() {
		return 298;
	}

	@Override
	protected SyncTaskType getTaskType() {
		return SyncTaskType.CLEANUP_IMAGES;
	}
	
	@Override
	protected void doInBackground0() throws Exception {
		final List<Long> ids = dao.fetchPostIds();
		File[] fileIds = PostTools.getSdHome().listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		List<File> toDel = new LinkedList<File>();
		// A null listing, such as for a missing directory, skips this pass and nothing is
		// collected from it.
		if (fileIds != null) {
			Log.d("SyncNewsTask", "Cleaning up started. ids.size=" + ids.size());
			for (File f : fileIds) {
				try {
					// A directory name must parse as a long; e.g. 1234 is kept only while post
					// 1234 is still in the id list.
					long id = Long.valueOf(f.getName());
					if (!ids.contains(id)) {
						toDel.add(f);
					}
				} catch (Exception e) {
					// Non-numeric directories are deleted unless they are named posts or thumbs.
					if (!"posts".equals(f.getName()) && !"thumbs".equals(f.getName()))
						toDel.add(f); // not numbers
				}
			}
		}
		File[] postFiles = context.getPostStorage().listFiles();
		if (postFiles != null) {
			for (File f : postFiles) {
				try {
					String fn = f.getName();
					// Drops the last five characters, e.g. 1234.html becomes 1234; a shorter name
					// throws and is caught below, so that file is deleted.
					fn = fn.substring(0, fn.length() - 5);
					long id = Long.valueOf(fn);
					if (!ids.contains(id)) {
						toDel.add(f);
					}
				} catch (Exception e) {
					toDel.add(f);
				}
			}
		}
		Log.d("SyncNewsTask", "Cleaning up... " + toDel.size());
		int done = 0;
		for (File f : toDel) {
			done++;
			FileTools.deleteDir(f);
			// Progress is the fraction done, e.g. 3 of 4 deleted gives 0.75; inside the loop the
			// list is non-empty, so there is no division by zero.
			double prg = (double) done / toDel.size();
			publishProgress(prg);
		}
		
	}

}

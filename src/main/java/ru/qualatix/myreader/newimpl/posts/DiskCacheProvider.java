/*
 * Stores downloaded thumbnails as PNG files in a thumbs directory under PostTools.getSdHome(), and
 * deletes files there that are more than a day old. One shared instance serves as the image
 * downloader's CacheProvider. Saving a thumbnail whose file already exists only refreshes the
 * file's modification time. That time is what cleanupDiskCache checks, so thumbnails that keep
 * being saved are not pruned.
 */
package ru.qualatix.myreader.newimpl.posts;

import android.graphics.Bitmap;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import ru.qualatix.android.imagedownloader.CacheProvider;
import ru.qualatix.android.imagedownloader.ImageDownloader;
import ru.qualatix.common.PostTools;
import ru.qualatix.common.StreamTools;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;

public class DiskCacheProvider implements CacheProvider {
    private static final DiskCacheProvider instance = new DiskCacheProvider();

    public static DiskCacheProvider getInstance() {
        return instance;
    }

    private DiskCacheProvider() {
    }

    public void saveToDiskCache(String url, Bitmap bmp, long id) {
        // The downloader's empty-bitmap marker means there is no image. Instead of writing a file,
        // the image URL for post id is cleared.
        if (bmp == ImageDownloader.EMPTY_BITMAP) {
            ValraZo.getWriteDao().setImageUrl(id, null);
            return;
        }

        FileOutputStream out = null;
        File f = null;
        try {
            File ch = null;
            // The file name is derived from the URL by PostTools.getFileName with argument 3, so
            // the same URL always maps to the same file.
            final String fn = PostTools.getFileName(url, 3);
            ch = new File(PostTools.getSdHome(), "thumbs");
            f = new File(ch, fn);
            if (f.exists()) {
                f.setLastModified(System.currentTimeMillis());
            } else {
                if (!ch.exists() || !ch.isDirectory()) {
                    // If the directory cannot be created, the failure is logged and nothing is
                    // written.
                    if (ch.mkdirs() == false) {
                        Log.d("ImageDownloader", "Can't save file to disk cache. can't create dir");
                        return;
                    }
                }
                out = new FileOutputStream(f);
                // PNG is lossless, so the quality value 90 is ignored. A failed write leaves no
                // partial file behind.
                if (!bmp.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            Log.e("ImageDownloader", "can't save image to cache", e);
            // Any file at f is deleted, which removes a thumbnail that was only partly written.
            if (f != null) {
                f.delete();
            }
        } finally {
            // out stays null when the file already existed or the directory could not be made.
            StreamTools.close(out);
        }
    }

    public void cleanupDiskCache() {
        // Runs as a background task at background thread priority, so callers do not wait for the
        // scan.
        new AsTask<Void, Void, Void>(TaskExecutor.DEFAULT_EXECUTOR, Process.THREAD_PRIORITY_BACKGROUND) {
            @Override
            protected String getLabel() {
                return "ThumbCache#Cleanup";
            }

            @Override
            protected Void doInBackground(Void... aVoid) {
                File ch = new File(PostTools.getSdHome(), "thumbs");
                try {
                    if (ch.exists() && ch.isDirectory()) {
                        // If the listing returns null, the loop throws inside the try and the
                        // error is only logged.
                        File[] files = ch.listFiles();
                        final long current = System.currentTimeMillis();
                        for (File f : files) {
                            // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, which fits in an int.
                            // Only plain files older than that are deleted; subdirectories are
                            // left alone.
                            if (f.isFile() && current - f.lastModified() > 1000 * 60 * 60 * 24) {
                                f.delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("ImageDownloader", "can't delete old disk cache", e);
                }
                return null;
            }
        }.execute();
    }
}

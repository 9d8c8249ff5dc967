package ru.qualatix.android.imagedownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.qualatix.common.PostTools;
import ru.qualatix.common.StreamTools;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;

/**
 * Thumbnail loader of the post list.
 */
public class ImageDownloader {
    /**
     * Marker, compared by identity, for a url that has no image.
     */
    public static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    private final CacheProvider cache;

    /**
     * The images shown last, by url, so a row bound again shows its image at once. The post list
     * binds its rows anew on each layout, and a thumbnail that appears asks for one: without this
     * the list's thumbnails would be hidden again each time. Used on the UI thread only.
     */
    private final Map<String, Bitmap> shown = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 30;
        }
    };

    /** Thumbnails untouched for a day are deleted from the disk cache once it is in use. */
    public ImageDownloader(CacheProvider cache) {
        this.cache = cache;
        cache.cleanupDiskCache();
    }

    /**
     * Shows the image of post id in view: from the "thumbs" folder the cache writes, otherwise
     * downloaded. Every image read or downloaded is handed to the cache, and a url that gives no
     * image as EMPTY_BITMAP. The view is hidden until its image is there, and stays hidden without
     * one.
     */
    public void download(final String url, final long id, final ImageView view) {
        Bitmap known = url != null ? shown.get(url) : null;
        view.setTag(url);
        view.setImageBitmap(known);
        view.setVisibility(known != null ? View.VISIBLE : View.GONE);
        if (url == null || known != null) {
            return;
        }
        new AsTask<Void, Void, Bitmap>(TaskExecutor.DEFAULT_EXECUTOR, 0) {
            @Override
            protected String getLabel() {
                return "ImageDownloader";
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                InputStream in = null;
                try {
                    File f = new File(new File(PostTools.getSdHome(), "thumbs"),
                            PostTools.getFileName(url, 3));
                    if (f.exists()) {
                        in = new FileInputStream(f);
                    } else {
                        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                        c.setConnectTimeout(15000);
                        c.setReadTimeout(10000);
                        in = c.getInputStream();
                    }
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    cache.saveToDiskCache(url, bmp != null ? bmp : EMPTY_BITMAP, id);
                    return bmp;
                } catch (Exception e) {
                    // No file and no server reply: nothing is shown this time.
                    Log.d("ImageDownloader", "can't load " + url, e);
                    return null;
                } finally {
                    StreamTools.close(in);
                }
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                super.onPostExecute(bmp);
                if (bmp != null) {
                    shown.put(url, bmp);
                    // The view may show another row by now.
                    if (url.equals(view.getTag())) {
                        view.setImageBitmap(bmp);
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute();
    }
}

package ru.qualatix.android.imagedownloader;

import android.graphics.Bitmap;

/**
 * Disk cache behind ImageDownloader. The bitmap may be ImageDownloader.EMPTY_BITMAP, meaning the
 * url gave no image.
 */
public interface CacheProvider {
    void saveToDiskCache(String url, Bitmap bmp, long id);

    void cleanupDiskCache();
}

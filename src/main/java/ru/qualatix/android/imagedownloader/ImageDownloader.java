package ru.qualatix.android.imagedownloader;

import android.graphics.Bitmap;

/**
 * Thumbnail loader of the post list.
 */
public class ImageDownloader {
    /**
     * Marker, compared by identity, for a url that has no image.
     */
    public static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
}

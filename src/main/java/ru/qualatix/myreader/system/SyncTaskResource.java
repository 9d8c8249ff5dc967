/*
 * Pairs each sync step with an Android icon resource and a string resource. Download-type steps
 * use the download icon, and the rest use the sync icon.
 */
package ru.qualatix.myreader.system;

import ru.qualatix.myreader.R;

public enum SyncTaskResource {
    LOAD_FEEDS(android.R.drawable.stat_notify_sync, R.string.task_load_feeds),
    CLEANUP_IMAGES(android.R.drawable.stat_notify_sync, R.string.cleaning_up),

    LOAD_CONTENT(android.R.drawable.stat_sys_download, R.string.task_load_content),
    LOAD_PODCASTS(android.R.drawable.stat_sys_download, R.string.task_load_podcasts),
    LOAD_IMAGES(android.R.drawable.stat_sys_download, R.string.task_load_images),

    LOAD_KEPT_UNREAD(android.R.drawable.stat_notify_sync, R.string.task_load_kept_unread),
    LOAD_NEW(android.R.drawable.stat_notify_sync, R.string.task_load_new),
    LOAD_READ(android.R.drawable.stat_notify_sync, R.string.task_load_read),
    LOAD_STATUS(android.R.drawable.stat_notify_sync, R.string.task_load_status),
    /**
     * LOAD_TAG shares its text resource with LOAD_STATUS, so the two steps carry the same label.
     */
    LOAD_TAG(android.R.drawable.stat_notify_sync, R.string.task_load_status),

    /**
     * LOAD_FILES shares its text with LOAD_CONTENT but uses the sync icon rather than the download
     * icon.
     */
    LOAD_FILES(android.R.drawable.stat_notify_sync, R.string.task_load_content),
    SAVE_STATUS(android.R.drawable.stat_notify_sync, R.string.task_save_status),
    ;

    public final int iconResource;
    public final int textResource;

    SyncTaskResource(int iconResource, int textResource) {
        this.iconResource = iconResource;
        this.textResource = textResource;
    }
}

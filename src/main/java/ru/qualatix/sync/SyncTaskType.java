/*
 * Kinds of sync step, reported with each progress update.
 */
package ru.qualatix.sync;

public enum SyncTaskType {
    LOAD_FEEDS, CLEANUP_IMAGES, LOAD_CONTENT, LOAD_PODCASTS,
    LOAD_IMAGES, LOAD_KEPT_UNREAD, LOAD_NEW, LOAD_READ, LOAD_STATUS, LOAD_TAG, LOAD_FILES,
    SAVE_STATUS;
}

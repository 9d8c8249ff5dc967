package ru.qualatix.common.lists;

import android.net.Uri;

/**
 * Arguments of one ContentResolver query, plus the uri whose change notifications make the list
 * reload.
 */
public class ContentDescriptor {
    public final Uri uri;
    /**
     * Never null: without an observe uri of its own, the query uri is observed.
     */
    public final Uri observeUri;
    public final String[] projection;
    public final String selection;
    public final String[] selectionArgs;
    public final String orderBy;

    public ContentDescriptor(Uri uri, Uri observeUri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        this.uri = uri;
        this.observeUri = observeUri != null ? observeUri : uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.orderBy = orderBy;
    }
}

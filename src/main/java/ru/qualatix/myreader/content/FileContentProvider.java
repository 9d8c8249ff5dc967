package ru.qualatix.myreader.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Serves the images saved with a post: content://ru.qualatix.file/&lt;absolute path&gt;
 * (PostTools.BASE_FILE_URI, written by TextProcessor) opens that file read-only. query, insert,
 * update and delete are all rejected.
 */
public final class FileContentProvider extends android.content.ContentProvider {

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Told by the file name, e.g. image/png; null when the name says nothing.
	 */
	@Override
	public String getType(Uri uri) {
		return URLConnection.guessContentTypeFromName(uri.getPath());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}

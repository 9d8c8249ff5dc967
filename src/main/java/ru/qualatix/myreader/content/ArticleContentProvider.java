/*
 * Serves article content to other components through content URIs under the ru.qualatix.article
 * authority, supporting only openAssetFile and getType. openAssetFile strips the authority prefix
 * to get a relative path. On API 9 and later it connects a socket to the local TinySocketServer
 * port, sends the path, and returns the socket itself as the file descriptor. On older APIs it
 * renders the content in-process with TinySocketServer.getContent, copies it into a MemoryFile and
 * wraps that by reflection. getType reads the MIME type from the URI's query string, and every
 * other provider operation throws UnsupportedOperationException.
 */
package ru.qualatix.myreader.content;

import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;

import ru.qualatix.common.StreamTools;
import ru.qualatix.myreader.text.servers.TinySocketServer;
import ru.logs.Logs;

public final class ArticleContentProvider extends android.content.ContentProvider {

    public static final String CONTENT_AUTHORITY = "ru.qualatix.article";
    public static final String CONTENT_FULL_URL = "content://" + CONTENT_AUTHORITY;
    public static final Uri CONTENT_URI_BASE = Uri.parse(CONTENT_FULL_URL);
    public static final String TAG = "ArticleContentProvider";
    public static final int BASE_URI_LEN = ArticleContentProvider.CONTENT_FULL_URL.length();

    @Override
    public String getType(Uri uri) {
        final String mimetype = uri.getQuery();
        return (mimetype == null) ? "" : mimetype;
    }

    private String getRelativeUrl(Uri uri) {
        return uri.toString().substring(BASE_URI_LEN);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri url, String mode) throws FileNotFoundException {
        // Start time for the duration that the finally block logs on both success and failure.
        long time = System.currentTimeMillis();
        try {
            final String relativeUrl = getRelativeUrl(url);
                if (Build.VERSION.SDK_INT >= 9) {
                    // Hand the reader a socket connected to the local TinySocketServer
                    final int port = TinySocketServer.checkRunning();
                    try {
                        Socket s = new Socket("127.0.0.1", port);
                        OutputStream out = s.getOutputStream();

                        // The request is the raw path followed by a newline, as TinySocketServer
                        // reads it.
                        out.write(relativeUrl.getBytes());
                        out.write('\n');
                        // Offset 0 and length -1 (unknown length) let the reader consume the
                        // stream until the server ends it; the socket s is left open here.
                        return new AssetFileDescriptor(ParcelFileDescriptor.fromSocket(s), 0, -1);
                    } catch (Exception e) {
                        Logs.d(TAG, "PostContentProvider error", e);
                        throw new RuntimeException(e);
                    }

                } else try{
                    // Older platforms: render into a MemoryFile and wrap it via hidden APIs
                    StringBuilder content = TinySocketServer.getContent(relativeUrl);
                    // The content is serialized to a byte array first, so its exact byte count can
                    // size the MemoryFile.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    StreamTools.write(content, out);
                    byte[] buf = out.toByteArray();
                    MemoryFile memoryFile = new MemoryFile(null, buf.length);
                    memoryFile.writeBytes(buf, 0, 0, buf.length);

                    Method deactivate =  MemoryFile.class.getMethod("deactivate");
                    deactivate.invoke(memoryFile);

                    Method fromMemoryFile = AssetFileDescriptor.class.getMethod("fromMemoryFile", MemoryFile.class);
                    return  (AssetFileDescriptor) fromMemoryFile.invoke(null, memoryFile);
                } catch (Exception e) {
                    Logs.d(TAG, "PostContentProvider error", e);
                    throw new RuntimeException(e);
                }


        } catch (RuntimeException e) {
            Logs.d(TAG, "PostContentProvider error", e);
            throw e;
        } finally {
            Logs.d(TAG, "PostContentProvider#openAssetFile time=" + (System.currentTimeMillis() - time));
        }

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The provider is read-only, so delete, insert, query and update all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

package ru.qualatix.myreader;

import android.database.sqlite.SQLiteCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A cursor that a test's screens leave open (Robolectric never destroys them) is not closed by its
 * finalizer: closing tells the dead screen's list adapters on the finalizer thread, which then read
 * cursor windows whose memory was already freed (the JVM crashes) or deadlock with another
 * finalizer. The windows' own finalizers still free that memory. Set for every test in
 * robolectric.properties.
 */
@Implements(SQLiteCursor.class)
public class OpenCursors {

    @Implementation
    protected void finalize() {
    }
}

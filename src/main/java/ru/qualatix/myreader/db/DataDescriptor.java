/*
 * Describes the app's SQLite database for the DBDescriptor contract: where it lives, its version,
 * the classpath SQL scripts that create and drop it, and the per-version steps that upgrade it.
 * Two lazily built instances exist, one on internal storage and one in the SD home, and getCurrent
 * picks between them from the settings on each call. Each instance also fixes the posts directory
 * where post bodies are kept as {id}.html files. The version 51 upgrade fills that directory from
 * the summary column.
 */
package ru.qualatix.myreader.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import ru.qualatix.common.PostTools;
import ru.qualatix.common.StreamTools;
import ru.qualatix.common.UrlTools;
import ru.qualatix.db.DBDescriptor;
import ru.qualatix.myreader.ValraZo;

public final class DataDescriptor implements DBDescriptor {
    public static final String F_ID = "_id";
    public static final String F_SELECTED = "selected";
    public static final String F_STATUS = "status";
    public static final String F_FEED_ID = "feed_id";
    public static final String F_UPDATED = "updated";
    public static final String F_GOOGLE_ID = "google_id";
    public static final String F_TITLE = "title";
    public static final String F_SUMMARY = "summary";
    public static final String F_LAST_POST = "last_post";
    public static final String F_PUBLISHED = "published";
    public static final String F_UNREAD_POSTS = "unread_posts";
    public static final String F_AUTHOR = "author";
    public static final String F_LABEL = "label";
    public static final String F_LINK = "link";
    public static final String F_CONTINUATION = "continuation";
    public static final String F_TOTAL_POSTS = "total_posts";
    public static final String F_SERVER_STATUS = "server_status";
    public static final String F_LAST_LOADED = "last_loaded";
    public static final String F_LOAD_SESSION = "load_session";
    public static final String F_ACCOUNT_ID = "account_id";
    public static final String F_AUTH = "auth";
    public static final String F_CAT_ID = "cat_id";
    public static final String F_CRAWL = "crawl";
    private static final String TAG = "ReaderDbAdapter";
	public static final String DATABASE_NAME = "data";

	/**
	 * One cached instance per storage location; both are created under the class lock in
	 * getInternal and getSd.
	 */
	private static volatile DataDescriptor internal;
	private static volatile DataDescriptor sd;

	private DataDescriptor(boolean saveToSD) {
        // The internal location resolves through ValraZo.getCtx(), so that context must be
        // available before the first getInternal call.
        postStorage = saveToSD ?  new File(PostTools.getSdHome(), "posts") : new File(ValraZo.getCtx().getFilesDir(), "posts");
        this.saveToSD = saveToSD;
    }

	/**
	 * Raising this makes onUpdate run Updates.getScript for every version above the stored one up
	 * to this value, so each step needs a script there.
	 */
	public static final int DATABASE_VERSION = 59;

	/**
	 * Database table for "accounts"
	 */
	public static final String T_ACCOUNT = "account";

	/**
	 * Database table for "feeds"
	 */
	public static final String T_FEED = "feed";

	/**
	 * Database table for "categories"
	 */
	public static final String T_CAT = "cat";

	/**
	 * Database table for "posts"
	 */
	public static final String T_POST = "post";

	/**
	 * Database table for feed-to-category links
	 */
	public static final String T_FEED_CAT = "feed_cat";

	public int getVersion() {
		return DATABASE_VERSION;
	}

	private final boolean saveToSD;

	/**
	 * Exactly one of getFile and getName is non-null. The SD instance gives a file in the SD home,
	 * and the internal one gives the bare name "data".
	 */
	public File getFile() {
        return saveToSD ? new File(PostTools.getSdHome(), DATABASE_NAME) : null;
	}

	public String getName() {
		return saveToSD ? null : DATABASE_NAME;
	}

	public void onCreate(SQLiteDatabase db) {
		executeScript(db, "create", true);
	}

	private void executeScript(SQLiteDatabase db, String scriptName, boolean stopOnError) {
		// Scripts are classpath resources; for example, "create" loads
		// ru/qualatix/myreader/db/scripts/create.sql.
		InputStream is = this.getClass().getClassLoader().getResourceAsStream("ru/qualatix/myreader/db/scripts/" + scriptName + ".sql");
		try {
			final String script = StreamTools.readToString(is, -1);

			// Statements are split on every ';', so no statement may contain ';' inside a literal
			// or body. Empty pieces, such as the one after the final ';', are skipped.
			String[] toExec = script.split(";");

			for (String stat : toExec) {
				if (stat.trim().length() != 0) {
					try {
						db.execSQL(stat);
					} catch (Exception ex) {
						// With stopOnError the first failing statement aborts the script.
						// Otherwise each failure is ignored and later statements still run;
						// dropAll passes false.
						if (stopOnError) {
							throw ex;
						}
					}
				}
			}
		} catch (Exception ex) {
			// Resource read errors and rethrown statement errors both leave as an unchecked
			// RuntimeException.
			throw new RuntimeException(ex);
		} finally {
			StreamTools.close(is);
		}
	}

	public void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
        // Steps run in ascending order, and each applies its Updates script before its data fix.
        // For example, going from 28 to 31 runs the scripts and fixes for 29, 30 and 31 in turn.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            String[] toExec = Updates.getScript(version);
            for (String upd : toExec) {
                db.execSQL(upd);
            }
            if (version == 29) {
                Cursor allIds = db.query(DataDescriptor.T_POST, new String[]{DataDescriptor.F_ID, DataDescriptor.F_GOOGLE_ID},
                        null, null, null, null, null);
                try {
                    while (allIds.moveToNext()) {
                        final ContentValues newCV = new ContentValues();
                        // Each post's google_id is cut down to its last URL path segment.
                        String googleIdN = UrlTools.getLastPathSegment(allIds.getString(1));
                        newCV.put(DataDescriptor.F_GOOGLE_ID, googleIdN);
                        db.update(DataDescriptor.T_POST, newCV, DataDescriptor.F_ID + " = ?", new String[]{String.valueOf(allIds.getLong(0))});
                    }
                } finally {
                    allIds.close();
                }

            } else if (version == 30) {
                // Keeps only the highest _id for each feed_id and google_id pair. It follows the
                // version 29 shortening, so ids that became equal there collapse to one row.
                db.delete(T_POST, DataDescriptor.F_ID + " not in (select max(" + DataDescriptor.F_ID + ") from " + DataDescriptor.T_POST+ " group by " + DataDescriptor.F_FEED_ID + ", " + DataDescriptor.F_GOOGLE_ID +")", null);
            } else if (version == 31) {
                final ContentValues newCV = new ContentValues();
                // Stamps every account with the current time in milliseconds.
                newCV.put("last_updated", new Date().getTime());
                db.update(T_ACCOUNT, newCV, null, null);
            } else
            if (version == 51) {
                    // Move post bodies out of the database into separate files
                    Cursor allIds = db.query(DataDescriptor.T_POST, new String[]{DataDescriptor.F_ID, DataDescriptor.F_SUMMARY},
                            null, null, null, null, null);
                    // Bodies are written to {postStorage}/{_id}.html, the same layout that
                    // getPostFile returns. The summary column is then cleared on every row,
                    // unless a body could not be written.
                    File postStorage = getPostStorage();
                    postStorage.mkdirs();
                    // Only an IOException marks the move as failed and keeps every summary; other
                    // exceptions on a row are swallowed without setting the flag.
                    boolean failed = false;
                    try {
                        while (allIds.moveToNext()) {
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream((postStorage.getAbsolutePath() + "/" + allIds.getLong(0) + ".html"));
                                StreamTools.writeFromString(allIds.getString(1), fos);
                            } catch (IOException ex) {
                                failed = true;
                            } catch (Exception ex) {

                            } finally {
                                StreamTools.close(fos);
                            }
                        }
                    } finally {
                        allIds.close();
                    }

                    final ContentValues newCV = new ContentValues();
                    newCV.put(DataDescriptor.F_SUMMARY, (String) null);
                    if (!failed) {
                        db.update(DataDescriptor.T_POST, newCV, null, null);
                    }
            }
        }
	}

    private final File postStorage;

    public File getPostStorage() {
        return postStorage;
    }

    public String getPostFile(long postId) {
        // Post 42 gives <posts directory>/42.html.
        return postStorage.getAbsolutePath() + "/" + postId + ".html";
    }
	public void dropAll(SQLiteDatabase db) {
        // Runs drop.sql and ignores failing statements, so objects that are already gone do not
        // stop the rest.
        executeScript(db, "drop", false);
	}

    public synchronized static DataDescriptor getInternal()  {
        if (internal == null) {
            internal = new DataDescriptor(false);
        }
        return internal;
    }

    public synchronized static DataDescriptor getSd() {
        if (sd == null) {
            sd = new DataDescriptor(true);
        }
        return sd;
    }

    /**
     * Not cached: the SD setting is read on every call, so a change to it switches later callers
     * to the other instance.
     */
    public static DataDescriptor getCurrent() {
        return ValraZo.getSettings().isSaveDataToSD() ? getSd() : getInternal();
    }
}

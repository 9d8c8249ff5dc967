/*
 * Writes the reader's SQLite tables for accounts, feeds, categories and posts: read, starred,
 * shared and liked flags, per-post download flags, cached counters and feed preferences. Each
 * public writing method first takes the monitor of the shared descriptor object, so writes through
 * this class run one at a time. Changes of more than one statement also run in a transaction that
 * is committed only when every step finishes. The counter columns on feed, cat and account are
 * derived data. After post rows change they are rebuilt in a fixed order: feeds, then categories,
 * then the account, because each level sums the level below it.
 */
package ru.qualatix.myreader.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Set;

import ru.qualatix.db.DBDescriptor;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.mobilizers.Mobilizers;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.model.PostStatus;

/**
 * Main DB writing methods
 */
public final class WriteDao {
    /**
     * Database handle passed in by the caller; no method here opens or closes it.
     */
    private final SQLiteDatabase db;
    /**
     * Used here only as the lock object that every write synchronizes on.
     */
    private final DBDescriptor descriptor;

    public WriteDao(SQLiteDatabase db, DBDescriptor descriptor) {
        this.db = db;
        this.descriptor = descriptor;
    }

    /**
     * An id of 0 means the account has no row yet, so it is inserted; any other id updates the row
     * with that _id. The source column is written only on insert (0 when old is true, 1
     * otherwise). The generated row id is not copied back into account.id.
     */
    public void insertOrUpdateAccount(Account account, boolean old) {
        ContentValues contentValues = DatabaseTools.toValues(account);

        synchronized (descriptor) {
            if (account.id == 0) {
                contentValues.put("source", old ? 0 : 1);
                db.insert("account", null, contentValues);
            } else {
                db.update("account", contentValues, "_id = ?", new String[]{account.id + ""});
            }
        }
    }

    /**
     * Removes all posts, feed-category links, categories and feeds of the account but keeps the
     * account row itself. Posts go first because they are found through feed rows of the account,
     * and those rows are deleted two statements later.
     */
    public void deleteAll(long account_id) {
        synchronized (descriptor) {
            db.beginTransaction();
            try {
                final String[] whereArgs = new String[]{String.valueOf(account_id)};
                db.execSQL("delete from post where feed_id in (select f._id from feed f where f.account_id = ?)", whereArgs);
                db.delete("feed_cat", "account_id = ?", whereArgs);
                db.delete("cat", "account_id = ?", whereArgs);
                db.delete("feed", "account_id = ?", whereArgs);

                // Nothing is left to count, so the account counters are reset to 0 directly
                // instead of being rebuilt by updateAllStatInfo.
                ContentValues cv = new ContentValues();
                cv.put("total_posts", 0);
                cv.put("last_updated", 0);
                cv.put("unread_posts", 0);
                cv.putNull("last_post");
                db.update("account", cv, "_id = ?", whereArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Sets status to 1 on the still-unread posts (status 0) in one scope and rebuilds the counters
     * in the same transaction. minPostId and maxPostId bound the range inclusively by the
     * published time of those posts, and null leaves that side open. For example, min 10 and max
     * 20 mark the unread posts published from post 10's time up to post 20's time.
     */
    public void markAsRead(long account_id, long parent_id, PostListType type, ShowType showType, Long minPostId, Long maxPostId) {
        synchronized (descriptor) {
            this.db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("status", 1);
                String showTypeAddon = "";
                // STARRED, SHARED and LIKED narrow the update to posts with that flag set; any
                // other show type leaves the addon empty and adds no filter.
                switch (showType) {
                    case STARRED:
                        showTypeAddon = " and starred_status = 1 ";
                        break;
                    case SHARED:
                        showTypeAddon = " and shared_status = 1 ";
                        break;
                    case LIKED:
                        showTypeAddon = " and liked_status = 1 ";
                        break;
                }
                // CAT with parent_id 0 covers every feed of the account. CAT with another id
                // covers the category's feeds plus posts linked directly through post_cat, so the
                // id is bound twice. Any other list type treats parent_id as a feed id.
                if (type == PostListType.CAT) {
                    if (parent_id == 0) {
                        this.db.update("post", values, "feed_id in (select _id from feed where account_id = ?) and status = 0 " +
                                showTypeAddon +
                                (minPostId != null ? " and published >= (select published from post where _id = " + minPostId + ") " : "") +
                                (maxPostId != null ? " and published <= (select published from post where _id = " + maxPostId + ") " : ""),
                                new String[]{String.valueOf(account_id)});
                    } else {
                        this.db.update("post", values, "(feed_id in (select feed_id from feed_cat where cat_id = ?)" +
                                " or _id in (select post_id from post_cat where cat_id = ?)) and status = 0 " +
                                showTypeAddon +
                                (minPostId != null ? " and published >= (select published from post where _id = " + minPostId + ") " : "") +
                                (maxPostId != null ? " and published <= (select published from post where _id = " + maxPostId + ") " : ""),
                                new String[]{String.valueOf(parent_id), String.valueOf(parent_id)});
                    }
                } else {
                    this.db.update("post", values, "feed_id = ? and status = 0 " +
                            showTypeAddon +
                            (minPostId != null ? " and published >= (select published from post where _id = " + minPostId + ") " : "") +
                            (maxPostId != null ? " and published <= (select published from post where _id = " + maxPostId + ") " : ""),
                            new String[]{String.valueOf(parent_id)});
                }

                // This call opens a nested transaction and takes the same monitor again, which
                // Java allows for the thread already holding it. The counters therefore commit or
                // roll back together with the status change.
                this.updateAllStatInfo(account_id);
                this.db.setTransactionSuccessful();
            } finally {
                this.db.endTransaction();
            }
        }
    }

    /**
     * Reset the loaded flags of all posts of a category or feed
     */
    public void markFresh(long account_id, long parent_id, PostListType type) {
        synchronized (descriptor) {
            this.db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("content_loaded", 0);
                values.put("images_loaded", 0);
                values.put("enclosure_loaded", 0);
                // The three branches select posts the same way as in markAsRead, except that a
                // category here covers only posts of its feeds via feed_cat, not posts linked
                // through post_cat.
                if (type == PostListType.CAT) {
                    if (parent_id == 0) {
                        this.db.update("post", values, "feed_id in (select _id from feed where account_id = ?)", new String[]{String.valueOf(account_id)});
                    } else {
                        this.db.update("post", values, "feed_id in (select feed_id from feed_cat where cat_id = ?)", new String[]{String.valueOf(parent_id)});
                    }
                } else {
                    this.db.update("post", values, "feed_id = ? ", new String[]{String.valueOf(parent_id)});
                }
                this.db.setTransactionSuccessful();
            } finally {
                this.db.endTransaction();
            }
        }
    }

    /**
     * Mark post as fresh for all type of downloaders
     */
    public void markFresh(long postId) {
        // A single update needs no explicit transaction. All three flags go back to 0 so each
        // downloader picks the post up again.
        synchronized (descriptor) {
            final ContentValues values = new ContentValues();
            values.put("content_loaded", 0);
            values.put("images_loaded", 0);
            values.put("enclosure_loaded", 0);
            this.db.update("post", values, "_id = ?", new String[]{String.valueOf(postId)});
        }
    }

    /**
     * Reset the failed (negative) loaded flags of posts of a category or feed
     */
    public void markFreshErrors(long account_id, long parent_id, PostListType type) {
        // A negative flag value is treated as a failed load. Only those values are reset to 0, and
        // positive values stay. Each flag has its own statement so it is cleared only where that
        // same column is negative. For example, content_loaded -1 with images_loaded 1 becomes
        // content 0 with images still 1.
        synchronized (descriptor) {
            this.db.beginTransaction();
            try {
                if (type == PostListType.CAT) {
                    if (parent_id == 0) {
                        db.execSQL("update post set content_loaded = 0 where content_loaded < 0 and feed_id in (select _id from feed where account_id = ?)", new String[]{String.valueOf(account_id)});
                        db.execSQL("update post set enclosure_loaded = 0 where enclosure_loaded < 0 and feed_id in (select _id from feed where account_id = ?)", new String[]{String.valueOf(account_id)});
                        db.execSQL("update post set images_loaded = 0 where images_loaded < 0 and feed_id in (select _id from feed where account_id = ?)", new String[]{String.valueOf(account_id)});
                    } else {
                        db.execSQL("update post set content_loaded = 0 where content_loaded < 0 and feed_id in (select feed_id from feed_cat where cat_id = ?)", new String[]{String.valueOf(parent_id)});
                        db.execSQL("update post set enclosure_loaded = 0 where enclosure_loaded < 0 and feed_id in (select feed_id from feed_cat where cat_id = ?)", new String[]{String.valueOf(parent_id)});
                        db.execSQL("update post set images_loaded = 0 where images_loaded < 0 and feed_id in (select feed_id from feed_cat where cat_id = ?)", new String[]{String.valueOf(parent_id)});
                    }
                } else {
                    db.execSQL("update post set content_loaded = 0 where content_loaded < 0 and feed_id = ?", new String[]{String.valueOf(parent_id)});
                    db.execSQL("update post set enclosure_loaded = 0 where enclosure_loaded < 0 and feed_id = ?", new String[]{String.valueOf(parent_id)});
                    db.execSQL("update post set images_loaded = 0 where images_loaded < 0 and feed_id = ?", new String[]{String.valueOf(parent_id)});
                }
                this.db.setTransactionSuccessful();
            } finally {
                this.db.endTransaction();
            }
        }
    }

    /**
     * Rebuilds the counters of every feed of the account, then its categories and the account
     * totals, all in one transaction.
     */
    public void updateAllStatInfo(long accountId) {
        synchronized (descriptor) {
            this.db.beginTransaction();
            try {
                updateAllStatInfo0(accountId, null);
                this.db.setTransactionSuccessful();
            } finally {
                this.db.endTransaction();
            }
        }
    }

    /**
     * feedIds limits which feeds are recomputed; categories and the account are still rebuilt in
     * full. An empty set changes nothing, and null behaves like the single-argument form.
     */
    public void updateAllStatInfo(long accountId, Set<Long> feedIds) {
        synchronized (descriptor) {
            this.db.beginTransaction();
            try {
                updateAllStatInfo0(accountId, feedIds);
                this.db.setTransactionSuccessful();
            } finally {
                this.db.endTransaction();
            }
        }
    }

    /**
     * Update statistics for account, feed and all categories which contain posts as post/feed childs
     */
    private void updateAllStatInfo0(long accountId, Set<Long> feedIds) {
        // Callers must already hold the descriptor monitor and an open transaction. Both public
        // overloads provide them.
        Log.d("ValraZo", "updating stat info for account = " + accountId);

        final String[] whereArg = new String[]{String.valueOf(accountId)};

        // Each feed counter is counted straight from its post rows, so values that were wrong
        // before are overwritten rather than adjusted.
        if (feedIds == null) {
            db.execSQL(""
                    + "update feed set starred_count = "
                    + " (select count(1) from post where post.feed_id = feed._id and post.starred_status = 1),"
                    + "shared_count = (select count(1) from post where post.feed_id = feed._id and post.shared_status = 1),"
                    + "liked_count = (select count(1) from post where post.feed_id = feed._id and post.liked_status = 1),"
                    + "last_post = (select max(published) from post where post.feed_id = feed._id),"
                    + "total_posts = (select count(1) from post where post.feed_id = feed._id),"
                    + "unread_posts = (select count(1) from post where post.feed_id = feed._id and post.status = 0)"
                    + " where account_id = ?", whereArg);
        } else {
            Log.d("ValraZo", "WriteDao#updateStat for feedIds: " + feedIds);
            // Returns before the category and account steps, so an empty set leaves every counter
            // unchanged.
            if (feedIds.size() == 0) {
                return;
            }
            // The ids are written into the in-list text, so no bind arguments are passed.
            String s = DatabaseTools.idsToString(feedIds);
            // Only the listed feeds are rebuilt; any other feed keeps its stored counters, and the
            // category and account sums below read those stored values.
            db.execSQL(""
                    + "update feed set starred_count = "
                    + " (select count(1) from post where post.feed_id = feed._id and post.starred_status = 1),"
                    + "shared_count = (select count(1) from post where post.feed_id = feed._id and post.shared_status = 1),"
                    + "liked_count = (select count(1) from post where post.feed_id = feed._id and post.liked_status = 1),"
                    + "last_post = (select max(published) from post where post.feed_id = feed._id),"
                    + "total_posts = (select count(1) from post where post.feed_id = feed._id),"
                    + "unread_posts = (select count(1) from post where post.feed_id = feed._id and post.status = 0)"
                    + " where _id in (" + s + ")", new String[0]);
        }

        // update category stats
        db.execSQL(""
                + "update cat set last_post = max(" +
                "ifnull((select max(f.last_post) from feed f where f._id in (select feed_id from feed_cat fc where fc.cat_id = cat._id)), 0)," +
                "ifnull((select max(published) from post p where p._id in (select post_id from post_cat pc where cat_id = cat._id)), 0)" +
                "),"
                + "starred_count = ((select ifnull(sum(f.starred_count), 0) from feed f where f._id in (select feed_id from feed_cat fc where fc.cat_id = cat._id))" +
                " + (select count(1) from post p where p.starred_status = 1 and _id in (select post_id from post_cat pc where pc.cat_id = cat._id))),"
                + "shared_count = ((select ifnull(sum(f.shared_count), 0) from feed f where f._id in (select feed_id from feed_cat fc where fc.cat_id = cat._id))" +
                " + (select count(1) from post p where p.shared_status = 1 and _id in (select post_id from post_cat pc where pc.cat_id = cat._id))),"
                + "unread_posts = ((select ifnull(sum(f.unread_posts), 0) from feed f where f._id in (select feed_id from feed_cat fc where fc.cat_id = cat._id))" +
                " + (select count(1) from post p where p.status = 0 and _id in (select post_id from post_cat pc where pc.cat_id = cat._id))),"
                + "feed_count = (select count(1) from feed_cat fc where fc.cat_id = cat._id),"
                + "total_posts = ((select ifnull(sum(f.total_posts), 0) from feed f where f._id in (select feed_id from feed_cat fc where fc.cat_id = cat._id))" +
                " + (select count(1) from post_cat pc where pc.cat_id = cat._id))"
                + "where account_id = ?", whereArg);


        // update total stats
        db.execSQL(""
                + "update account set last_post = (select max(last_post) from feed f where f.account_id = account._id),"
                + "shared_count = (select sum(shared_count) from feed f where f.account_id = account._id),"
                + "starred_count = (select sum(starred_count) from feed f where f.account_id = account._id),"
                + "total_posts = (select sum(total_posts) from feed f where f.account_id = account._id),"
                + "unread_posts = (select sum(unread_posts) from feed f where f.account_id = account._id)"
                + " where _id = ?", whereArg);
    }

    /**
     * Set account with the id specified as selected
     */
    public void setSelectedAccount(long id) {
        // Clearing the flag on every account and then setting it on one happens in a single
        // transaction, so the two updates commit together. If no account has this id, none is
        // selected after the commit.
        synchronized (descriptor) {
            this.db.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("selected", 0);
                this.db.update("account", contentValues, null, null);

                contentValues.clear();
                contentValues.put("selected", 1);

                this.db.update("account", contentValues, "_id = ?", new String[]{id + ""});
                this.db.setTransactionSuccessful();
            } finally {
                this.db.endTransaction();
            }
        }
    }

    public void deleteAccount(long id) {
        synchronized (descriptor) {
            this.db.beginTransaction();
            try {
                // deleteAll runs as a nested transaction and re-enters the same monitor, so a
                // failure in it or in the following delete rolls both back.
                deleteAll(id);
                db.delete("account", "_id = ?", new String[]{id + ""});
                this.db.setTransactionSuccessful();
            } finally {
                this.db.endTransaction();
            }
        }
        // Called only after the transaction has ended and the monitor is released, so the settings
        // reload reads the committed rows.
        ValraZo.getSettings().reloadSelectedAccount();
    }

    /**
     * Count all unread posts
     */
    public int getUnreadCount(long id) {
        // Counts unread posts straight from the post rows rather than from the cached account
        // counter, and does so without taking the descriptor monitor.
        final Cursor tc = this.db.rawQuery(
                "select count(1) from post p where p.status = 0 and p.feed_id in (select _id from feed f where f.account_id = ?)",
                new String[]{String.valueOf(id)});
        try {
            if (tc.moveToNext()) {
                return tc.getInt(0);
            }
        } finally {
            tc.close();
        }
        throw new RuntimeException("Account with id " + id + " not found");
    }

    /**
     * With invert, the flag is flipped between 0 and 1 and the method returns true whether or not
     * the row exists. Otherwise the update matches only when the flag currently holds the opposite
     * value, so the result tells whether anything actually changed. For example, adding a flag
     * that is already 1 updates 0 rows and returns false. Counters are not rebuilt here.
     */
    public boolean justUpdateStatus(long id, PostStatus status, boolean addStatus, boolean invert) {
        final String[] whereArg = new String[]{String.valueOf(id)};
        boolean result;
        if (invert) {
            synchronized (descriptor) {
                db.execSQL("update post set " + status.clientStatusField +
                        " = CASE WHEN " + status.clientStatusField + "=0 THEN 1 ELSE 0 END where _id = ?", whereArg);
                result = true;
            }
        } else {
            ContentValues values = new ContentValues();
            final int whereStatus;
            if (addStatus) {
                values.put(status.clientStatusField, 1);
                whereStatus = 0;
            } else {
                values.put(status.clientStatusField, 0);
                whereStatus = 1;
            }
            synchronized (descriptor) {
                result = db.update("post", values, "_id = ? and " + status.clientStatusField + " = " + whereStatus, whereArg) > 0;
            }
        }
        return result;
    }

    public void saveFeedPrefs(long id, boolean customPrefs, String view, boolean forceViewInExternal,
                              boolean loadContent, boolean loadImages, boolean loadAudio,
                              boolean loadVideo, Mobilizers mobilizer) {
        synchronized (descriptor) {
            ContentValues values = new ContentValues();
            // custom_settings is written as 0 or 1 explicitly. The other boolean columns are
            // stored from Boolean values, which SQLite keeps as 1 or 0.
            values.put("custom_settings", customPrefs ? 1 : 0);
            values.put("view_open", view);
            values.put("open_cached", forceViewInExternal);
            // load_content is stored as text, AUTO or NEVER, and not as a number.
            values.put("load_content", loadContent ? "AUTO" : "NEVER");
            values.put("load_images", loadImages);
            values.put("load_audio", loadAudio);
            values.put("load_video", loadVideo);
            // The mobilizer is stored by its enum constant name.
            values.put("mobilizer", mobilizer.name());
            db.update("feed", values, "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * The *_save columns keep a copy of the four status columns. The count query checks for a
     * difference first, so the copy runs only when one exists. Returns true exactly when rows were
     * copied.
     */
    public boolean saveTemporary() {
        synchronized (descriptor) {
            Cursor cursor = db.rawQuery("select count(1) from post where read_status_save <> status " +
                            "or starred_status_save <> starred_status or liked_status_save <> liked_status " +
                            "or shared_status_save <> shared_status "
                    , null);
            try {
                if (cursor.moveToNext()) {
                    int count = cursor.getInt(0);
                    if (count > 0) {
                        db.execSQL("update post set read_status_save = status, starred_status_save = starred_status, " +
                                "liked_status_save = liked_status, shared_status_save = shared_status " +
                                "where read_status_save != status " +
                                "or starred_status_save != starred_status or liked_status_save != liked_status " +
                                "or shared_status_save != shared_status"
                        );
                        return true;
                    }
                }
            } finally {
                cursor.close();
            }
            return false;
        }
    }

    /**
     * Stores the given image address for one post; no other column changes.
     */
    public void setImageUrl(final long id, final String url) {
        synchronized (descriptor) {
            ContentValues values = new ContentValues();
            values.put("image", url);
            db.update("post", values, "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Run under the monitor, so no other write from this class can start while SQLite rebuilds the
     * file.
     */
    public void vacuum() {
        synchronized (descriptor) {
            db.execSQL("vacuum");
        }
    }
}

/*
 * Runs read-only SQLite queries for accounts, feed preferences and posts against a database handle
 * supplied at construction. Most methods read the first row or all rows into model objects, either
 * through DatabaseTools or through direct constructors, and close the cursor in a finally block.
 * fetchAllAccounts0 and fetchPosts instead return the open cursor, which the caller must close.
 * countUnread and fetchPosts share three scopes: a single feed, a whole account when parentId is
 * 0, or a category that matches a post either through its feed or through a direct post link.
 */
package ru.qualatix.myreader.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.mobilizers.Mobilizers;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.model.NewsView;
import ru.qualatix.myreader.model.Post;
import ru.qualatix.myreader.preferences.FeedPrefs;

public final class ReadDao {

    /**
     * getAccount and getSelectedAccount read these columns by position, so indexes 0 to 4 must
     * keep this order.
     */
    static final String[] ACCOUNT_COLUMNS = {"_id", "auth", "label", "last_updated", "source"};
    /**
     * getFeedPrefs reads these columns by position: index 3 is load_content and index 7 is
     * mobilizer.
     */
    static final String[] FEED_PREFS_COLUMNS = {"custom_settings", "view_open", "open_cached", "load_content", "load_images", "load_audio", "load_video", "mobilizer"};

    private final SQLiteDatabase db;

	public ReadDao(SQLiteDatabase db) {
		this.db = db;
	}
	
	/**
	 * Only reports whether the handle passed in was null; it does not ask SQLite whether the
	 * database is open.
	 */
	public boolean isClosed() {
		return db == null;
	}

	/**
	 * Returns the accounts in _id order, an empty list when the table has no rows, and null only
	 * when the handle is null.
	 */
	public List<Account> fetchAllAccounts() {
		if (db == null) return null;
		
		Cursor c = fetchAllAccounts0();
		try {
			List<Account> accts = new LinkedList<Account>();
			while(c.moveToNext()) {
				accts.add(DatabaseTools.mapAccount(c));
			}
			return accts;
		} finally {
			c.close();
		}
	}
	
	/**
	 * Unlike fetchAllAccounts, this does not check for a null handle, and the caller owns the
	 * returned cursor.
	 */
	public Cursor fetchAllAccounts0() {
		return db.query("account", ACCOUNT_COLUMNS, null, null, null, null, "_id");
	}
	
	/**
	 * Counts unread posts (status 0) in the chosen scope, optionally narrowed to starred, shared
	 * or liked posts.
	 */
	public int countUnread(PostListType type, long accountId, long parentId, ShowType showType) {
		if (db == null) return 0;
		
        String whereAddon = "";
        // Any other ShowType adds no filter, so whereAddon stays empty.
        switch(showType) {
            case STARRED: whereAddon = " and p.starred_status = 1 "; break;
            case SHARED: whereAddon = " and p.shared_status = 1 "; break;
            case LIKED: whereAddon = " and p.liked_status = 1 "; break;
        }
		
		Cursor c;
		if (type == PostListType.FEED) {
			c = db.rawQuery("select count(1) from post p where p.feed_id = ? "+whereAddon+" and p.status = 0", new String[]{String.valueOf(parentId)});
		}
		else if (parentId == 0) {
			// The where clause on f.account_id drops posts that have no matching feed, even though
			// the join is an outer join.
			c = db.rawQuery("select count(1) from post p left outer join feed f on f._id = p.feed_id where f.account_id = ? "+whereAddon+"and p.status = 0",
					new String[]{String.valueOf(accountId)});
		}
		else {
			// Both placeholders take the category id, so parentId is bound twice in the argument
			// array.
			c = db.rawQuery("select count(1) " +
					"from post p " +
					"where (p.feed_id in (select feed_id from feed_cat fc where fc.cat_id = ?) " +
					"or p._id in (select post_id from post_cat pc where pc.cat_id = ?)) "
                    +whereAddon+
					"and p.status = 0",
					new String[]{String.valueOf(parentId), String.valueOf(parentId)});
		}
		try {
			if (c.moveToNext()) {
				return c.getInt(0);
			}
			return -1;
		} finally {
			c.close();
		}
	}
	
	/**
	 * Returns an open cursor that the caller must close. columnsAddon is appended directly after
	 * f.load_video, so it must be empty or start with a comma. When preventHideId is non-null,
	 * that post is added through the OR clause even if it fails every filter. When it is null,
	 * "1=0" makes that branch match nothing.
	 */
	public Cursor fetchPosts(PostListType type, long accountId, long parentId, boolean showAll, boolean newFirst, boolean noImgOnly, boolean withoutContentOnly, ShowType showType, Long preventHideId, String columnsAddon) {
		if (db == null) return null;
		
        String whereAddon = "";
        // The starred, shared and liked views force showAll, so read posts in those views are
        // listed as well as unread ones.
        switch(showType) {
            case STARRED: whereAddon = " and p.starred_status = 1 "; showAll = true; break;
            case SHARED: whereAddon = " and p.shared_status = 1 "; showAll = true; break;
            case LIKED: whereAddon = " and p.liked_status = 1 "; showAll = true; break;
        }
	
		// For example, newFirst=false with showAll=false lists the unread posts of one feed,
		// oldest published first.
		if (type == PostListType.FEED) {
			return db.rawQuery("select p._id, p.title, p.summary, p.published, p.status, f.title feed_title, p.link, p.starred_status, p.shared_status, p.images_loaded, p.author, p.liked_status, p.via, p.liking_users, p.google_id, p.enclosure_link, p.enclosure_type, p.enclosure_type_s, p.content_loaded, f.custom_settings, f.open_cached, f.load_content, f.view_open, p.enclosure_loaded, f.load_audio, f.load_video "+columnsAddon+
					" from post p left outer join feed f on f._id = p.feed_id"+
					" where (p.feed_id = ? "+whereAddon+(showAll?"":" and p.status = 0")+(noImgOnly ? " and p.images_loaded = 0" : "")+(withoutContentOnly ? " and p.content_loaded = 0" : "")+") or ("+ (preventHideId!=null?("p._id = "+preventHideId):"1=0")+")"+
					" order by p.published "+(!newFirst ? "asc" : "desc"),
					new String[]{String.valueOf(parentId)});
		}
		else if (parentId == 0) {
			return db.rawQuery("select p._id, p.title, p.summary, p.published, p.status, f.title feed_title, p.link, p.starred_status, p.shared_status, p.images_loaded, p.author, p.liked_status, p.via, p.liking_users, p.google_id, p.enclosure_link, p.enclosure_type, p.enclosure_type_s, p.content_loaded, f.custom_settings, f.open_cached, f.load_content, f.view_open, p.enclosure_loaded, f.load_audio, f.load_video "+columnsAddon+" from post p left outer join feed f on f._id = p.feed_id"+
					" where (f.account_id = ? "+whereAddon+(showAll?"":"and p.status = 0")+(noImgOnly ? " and p.images_loaded = 0" : "")+(withoutContentOnly ? " and p.content_loaded = 0" : "")+") or ("+ (preventHideId!=null?("p._id = "+preventHideId):"1=0")+")"+
					" order by p.published "+(!newFirst ? "asc" : "desc"),
					new String[]{String.valueOf(accountId)});
		}
		else {
			return db.rawQuery("select p._id, p.title, p.summary, p.published, p.status, f.title feed_title, p.link, p.starred_status, p.shared_status, p.images_loaded, p.author, p.liked_status, p.via, p.liking_users, p.google_id, p.enclosure_link, p.enclosure_type, p.enclosure_type_s, p.content_loaded, f.custom_settings, f.open_cached, f.load_content, f.view_open, p.enclosure_loaded, f.load_audio, f.load_video "+columnsAddon+" " + 
					"from post p " +
					"left outer join feed f on f._id = p.feed_id " +
					"where ((p.feed_id in (select feed_id from feed_cat fc where fc.cat_id = ?) " +
					"or p._id in (select post_id from post_cat pc where pc.cat_id = ?)) "+whereAddon+(showAll ? "" : "and status = 0")+(noImgOnly ? " and p.images_loaded = 0" : "")+(withoutContentOnly ? " and p.content_loaded = 0" : "")+") or ("+ (preventHideId!=null?("p._id = "+preventHideId):"1=0")+")"+
					" order by p.published "+(!newFirst ? "asc" : "desc"),
					new String[]{String.valueOf(parentId), String.valueOf(parentId)});
		}
	}

	/**
	 * Returns null when no feed has this id. It does not check for a null handle.
	 */
	public FeedPrefs getFeedPrefs(long feedId) {
		Cursor c = db.query("feed", FEED_PREFS_COLUMNS, "_id = ?", new String[]{String.valueOf(feedId)}, null, null, null);
		try {
			if (c.moveToNext()) {
	            Mobilizers m;
	            try {
	                // Any exception from valueOf, whether from a null or an unknown name, falls
	                // back to INSTAPAPER.
	                m = Mobilizers.valueOf(c.getString(7));
	            } catch (Exception e) {
	                m = Mobilizers.INSTAPAPER;
	            }
				String loadContent = c.getString(3);
				// An integer flag counts as true only when it equals 1. load_content is text and
				// becomes true only for the exact string "AUTO".
				return new FeedPrefs(c.getInt(0) == 1, NewsView.valueOf(c.getString(1)), c.getInt(2) == 1, "AUTO".equals(loadContent), c.getInt(4) == 1, c.getInt(5) == 1, c.getInt(6) == 1,
	                    m);
			} else {
				return null;
			}
		} finally {
			c.close();
		}
	}

    public Account getAccount(long acctId) {
        Cursor c = db.query("account", ACCOUNT_COLUMNS, "_id = ?", new String[]{String.valueOf(acctId)}, null, null, "_id");
        try {
            if (c.moveToNext()) {
                // Builds the Account directly from the positional columns in ACCOUNT_COLUMNS
                // rather than through DatabaseTools.
                return new Account(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4));
            }
            return null;
        } finally {
            c.close();
        }

    }

    public Account getSelectedAccount() {
        // If several rows have selected = 1, ordering by _id makes the lowest id win. If none do,
        // the method returns null.
        Cursor c = db.query("account", ACCOUNT_COLUMNS, "selected = 1", null, null, null, "_id");
        try {
            if (c.moveToNext()) {
                return new Account(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4));
            }
            return null;
        } finally {
            c.close();
        }

    }

    public Post getPost(long id) {
        long start = System.currentTimeMillis();
        // Selects the same columns as fetchPosts plus f.mobilizer at the end, so mapPost gets one
        // extra column here.
        Cursor c = db.rawQuery("select p._id, p.title, p.summary, p.published, p.status, f.title feed_title, p.link, p.starred_status, p.shared_status, p.images_loaded, p.author, p.liked_status, p.via, p.liking_users, p.google_id, p.enclosure_link, p.enclosure_type, p.enclosure_type_s, p.content_loaded, f.custom_settings, f.open_cached, f.load_content, f.view_open, p.enclosure_loaded, f.load_audio, f.load_video, f.mobilizer"+
                " from post p left outer join feed f on f._id = p.feed_id"+
                " where p._id = ?", new String[]{String.valueOf(id)});
        try {
            if (c.moveToNext()) {
                return DatabaseTools.mapPost(c);
            } else {
                return null;
            }
        } finally {
            c.close();
            // Runs in the finally block, so the elapsed milliseconds are logged even when the post
            // is missing or mapping throws.
            Log.d("ValraZo", "ReadDao#getPost time="+(System.currentTimeMillis()-start));
        }
	}

}

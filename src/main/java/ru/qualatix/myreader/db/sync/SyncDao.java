/*
 * Stores the results of syncing a feed reader account in SQLite, and answers the queries that
 * background loaders use. The main writers are updateFeeds, updatePosts, insertLentaPosts and the
 * status and tag methods. They turn server results into rows for feeds, categories, posts and the
 * link tables. Each public method that writes holds the lock on the shared descriptor, and
 * multi-row changes run in one transaction. The private helpers assume their caller already holds
 * both. Posts carry a load_info list of "type:id" marks and an optional continuation token; these
 * let stream paging resume and let old posts be trimmed to a limit. Each post's full summary is
 * also written to a file named from its row id.
 */
package ru.qualatix.myreader.db.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.qualatix.common.RegexpTools;
import ru.qualatix.common.StreamTools;
import ru.qualatix.db.DBDescriptor;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.db.DataDescriptor;
import ru.qualatix.myreader.db.DatabaseTools;
import ru.qualatix.myreader.model.AtomResult;
import ru.qualatix.myreader.model.Cat;
import ru.qualatix.myreader.model.Feed;
import ru.qualatix.myreader.model.HasId;
import ru.qualatix.myreader.model.LoadInfo;
import ru.qualatix.myreader.model.Post;
import ru.qualatix.myreader.model.PostStatus;
import ru.qualatix.myreader.model.SortInfo;

public final class SyncDao {
	

	static final String[] ID_COLUMN = new String[]{"_id"};
	static final String[] NO_COLUMNS = new String[0];
	/**
	 * Column order matters: getFeed builds a Feed from indexes 0 to 3 in exactly this order.
	 */
	static final String[] FEED_COLUMNS = new String[]{"_id","feed_id","title","base_link"};
	/**
	 * Read by insertOrUpdatePost: index 0 is the row id and index 1 is the stored load_info
	 * string.
	 */
	static final String[] FEED_LOAD_COLUMNS = new String[]{"_id","load_info"};
	static final String[] CAT_COLUMNS = new String[]{"_id","cat_id","label"};
	/**
	 * Read by insertNewLentaPost: index 1 is the stored crawl time and index 2 is load_info.
	 */
	static final String[] FEED_CRAWL_COLUMNS = new String[]{"_id", "crawl", "load_info"};
	/**
	 * Group 1 captures the attribute text of an img tag; getImg then searches that text for a src
	 * value.
	 */
	private Pattern imgP = Pattern.compile("<img([^>]*)>");
	
	private final SQLiteDatabase db;
	/**
	 * Used only as the monitor object that serializes writes to db, so it must be the same
	 * instance that other database writers lock on.
	 */
	private final DBDescriptor descriptor;
	
	/**
	 * Target length in characters of the plain-text summary kept in the post row; getSmallSummary
	 * uses it.
	 */
	private final int summarySize;
	
	public SyncDao(Context ctx, SQLiteDatabase db, DBDescriptor descriptor) {
		this.db = db;
		this.descriptor = descriptor;
		// Read once here, so a later change to the resource value needs a new SyncDao.
		this.summarySize = ctx.getResources().getInteger(R.integer.summary_size);
	}

	/**
	 * Stamps the account with the current time, then reloads the cached selected account if it is
	 * this one so the settings see the new value.
	 */
	public void updateLastUpdated(long accountId) {
		ContentValues cv = new ContentValues();
		cv.put("last_updated", System.currentTimeMillis());
		synchronized (descriptor) {
			db.update("account", cv, "_id = ?", new String[]{String.valueOf(accountId)});
		}
		// The reload runs outside the lock because it reads settings and does not write this
		// table.
		if(ValraZo.getSettings().getSelectedAccountId() == accountId) {
			ValraZo.getSettings().reloadSelectedAccount();
		}
	}

	/**
	 * Returns the ids of every stored post across all accounts, read without taking the lock.
	 */
	public List<Long> fetchPostIds() {
		Cursor cursor = db.query("post", ID_COLUMN, null, null, null, null, null);
		List<Long> res = new LinkedList<Long>();
		try {
			while(cursor.moveToNext()) {
				res.add(cursor.getLong(0));
			}
		} finally {
			cursor.close();
		}
		return res;
	}

	/**
	 * The column names come from the PostStatus value and are joined into the SQL. The query finds
	 * posts whose local value differs from the last server value and equals the requested one. The
	 * where clause on f.account_id drops rows with no matching feed, so the outer join behaves
	 * like an inner join. The caller must close the cursor.
	 */
	protected Cursor fetchPostsWithChangedStatus0(long accountId,
			PostStatus status, boolean hasStatus) {
		return db.rawQuery(
				"select p._id, p.google_id, f.feed_id " +
						"from post p " +
						"left outer join feed f on f._id = p.feed_id " +
						"where f.account_id = ? and p."+status.clientStatusField+" <> p."+status.serverStatusField+" and p."+status.clientStatusField+" = ?",
						new String[]{String.valueOf(accountId), hasStatus ? "1" : "0"});
	}

	/**
	 * Wraps each pending-change row in a Post holding its row id, its google_id and its feed's
	 * string feed_id, so the sync code can send the change to the server.
	 */
	public List<Post> fetchPostsWithChangedStatus(long accountId,
			PostStatus status, boolean hasStatus) {
		List<Post> result = new LinkedList<Post>();
		Cursor c  = fetchPostsWithChangedStatus0(accountId, status, hasStatus);
		try {
			while(c.moveToNext()) {
				result.add(new Post(c.getLong(0), c.getString(1), c.getString(2)));
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Writes the same value to the server and client fields, which marks the change as synced.
	 * fetchPostsWithChangedStatus will then skip these posts.
	 */
	public void updateBothStatuses(Set<Long> posts, PostStatus status,
			boolean hasStatus) {
		ContentValues v = new ContentValues();
		v.put(status.serverStatusField, hasStatus ? 1 : 0);
		v.put(status.clientStatusField, hasStatus ? 1 : 0);
		
		synchronized (descriptor) {
			// Ids are put straight into the IN list by DatabaseTools.idsToString rather than bound
			// as arguments.
			db.update("post", v, "_id in ("+DatabaseTools.idsToString(posts)+")", null);
		}
	}

	/**
	 * Smallest crawl time among this account's posts.
	 */
	public long getOldestCrawlTime(long accountId) {
		Cursor c = db.rawQuery(
				"select min(p.crawl) " +
						"from post p " +
						"left outer join feed f on f._id = p.feed_id " +
						"where f.account_id = ?",
						new String[]{String.valueOf(accountId)});
		try {
			// An aggregate query yields one row even with no posts, so this branch is only a
			// guard.
			if(!c.moveToNext()) {
				return 0l;
			}
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	/**
	 * Rebuilds the account's feed and category tree with mark-and-sweep. Each feed, category and
	 * feed_cat row written in this pass gets updated = 1. Afterwards every unmarked row is
	 * deleted, and the marks are reset to 0 for the next sync. Categories and feeds found along
	 * the way are also put into catMap and feedMap for the post updates that follow.
	 */
	public void updateFeeds(long accountId, List<Feed> feeds, Map<String, Feed> feedMap,
			Map<String, Cat> catMap, List<Cat> tags, SortInfo info,
			Map<String, String> ordering) {
		synchronized (descriptor) {
			db.beginTransaction();
			try {
				String root = null;
				// The root ordering is the value whose key contains the root state id; with none,
				// root stays null and the comparator gets null.
				for(String s : ordering.keySet()) {
					if(s.contains("state/com.google/root")) {
						root = ordering.get(s);
					}
				}
				// Root holds uncategorized feeds, every category that has feeds, and the tags. A
				// TreeSet keeps only one of any elements its comparator ranks equal.
				SortedSet<HasId> rootElements = new TreeSet<HasId>(new CommonComparator(info, root));
				for(Feed feed : feeds) {
					if(feed.categories == null || feed.categories.size() == 0) {
						rootElements.add(feed);
						continue;
					}
					rootElements.addAll(feed.categories);
					for(Cat cat : feed.categories) {
						if(cat.feeds == null) {
							// Each category's feed set is created lazily on the Cat object, sorted
							// by that category's own ordering string. A Cat instance shared by
							// several feeds collects all of them.
							cat.feeds = new TreeSet<Feed>(new CommonComparator(info, ordering.get(cat.catId)));
						}
						cat.feeds.add(feed);
					}
				}
				rootElements.addAll(tags);
				// Positions start at 1 in root order. Example: an uncategorized feed A, then
				// category X, then tag T get sortid 1, 2 and 3.
				int rootPos = 0;
				for(HasId hi : rootElements) {
					rootPos++;
					if(hi instanceof Cat) {
						Cat cat = (Cat) hi;
						updateCat(accountId, cat, rootPos);
						catMap.put(cat.catId, cat);
						int feedPos = 0;
						if(cat.feeds != null) {
							for(Feed f : cat.feeds) {
								feedPos++;
								// Feeds inside a category all get sortid 1000000; their order
								// within the category lives in feed_cat.sortid as 1, 2, 3 and so
								// on. A feed in two categories is written twice and gets two
								// feed_cat rows.
								updateFeed(accountId, f, 1000000, false);
								feedMap.put(f.feedId, f);
								updateFeedCat(accountId, f.id, cat.id, feedPos);
							}
						}
					} else {
						Feed feed = (Feed) hi;
						updateFeed(accountId, feed, rootPos, false);
						feedMap.put(feed.feedId, feed);						
					}
				}
				// Sweep phase. Posts are deleted first, while their stale feeds still exist for
				// the subquery to find. Feeds with broadcast set are kept even when unmarked.
				String whereArgs[] = {String.valueOf(accountId)};
				db.delete(
						"post",
						"feed_id in (" +
							"select f._id from feed f " +
							"where "+
							"(f.updated <> 1 and f.broadcast is null) and " +
							"f.account_id = ?)",
						whereArgs);
				db.delete("feed", "(updated <> 1 and broadcast is null) and account_id = ?", whereArgs);
				db.delete("cat", "updated <> 1 and account_id = ?", whereArgs);
				db.delete("feed_cat", "updated <> 1 and account_id = ?", whereArgs);
				// Clears the marks so the next call starts from zero.
				ContentValues v = new ContentValues();
				v.put("updated", 0);
				db.update("feed", v, "account_id = ?", whereArgs);
				db.update("cat", v, "account_id = ?", whereArgs);
				db.update("feed_cat", v, "account_id = ?", whereArgs);
				// Drops feed_cat rows that point at feeds no longer stored for this account.
				db.delete(
						"feed_cat",
						"account_id = ? and feed_id not in (" +
							"select _id from feed f " +
							"where "+
							"f.account_id = ?)",
						new String[]{String.valueOf(accountId),
								String.valueOf(accountId)});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	
	}

	/**
	 * Upserts by string feed id and account, and writes the row id back into u.id. Callers then
	 * use that id for feed_cat and post rows.
	 */
	private void updateFeed(long accountId, Feed u, int pos, boolean broadcast) {
		Feed feed = getFeed(accountId, u.feedId);
		if(feed == null) {
			u.id = db.insert("feed", null, toValues(accountId, u, pos,broadcast));
		} else {
			u.id = feed.id;
			db.update("feed", toValues(accountId, u, pos,broadcast), "_id = ?", new String[]{String.valueOf(u.id)});
		}
	}


	/**
	 * The numeric ids are joined into the SQL and only the account id is bound. An existing link
	 * is re-marked updated with the new sortid, so the sweep in updateFeeds keeps it.
	 */
	private void updateFeedCat(long accountId, long feedId, long catId, int order) {
		Cursor cursor = db.query("feed_cat", NO_COLUMNS, 
				"feed_id = " + feedId + " and cat_id = " + catId + " and account_id = ?", 
				new String[]{accountId+""}, null, null, null);
		try {
			if(!cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("feed_id", feedId);
				values.put("cat_id", catId);
				values.put("account_id", accountId);
				values.put("sortid", order);
				values.put("updated", 1);
				db.insert("feed_cat", null, values);
			} else {
				ContentValues uv = new ContentValues();
				uv.put("sortid", order);
				uv.put("updated", 1);
				db.update("feed_cat", uv, "feed_id = ? and cat_id = ? and account_id = ?", 
						new String[]{String.valueOf(feedId), String.valueOf(catId), String.valueOf(accountId)});
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Merges a batch of entries into stored posts and returns how many were newly inserted. With
	 * createIfNotExists false it only refreshes posts already stored and returns 0.
	 */
	public int updatePosts(long accountId, AtomResult atoms,
			Map<String, Feed> feeds, Map<String, Cat> catMap,
			boolean createIfNotExists) {
		synchronized (descriptor) {
			db.beginTransaction();
			try {
				int n = 0;
				for(Post p : atoms.entries) {
					// A feed missing from both the map and the table is created as a broadcast
					// feed with sortid 0, so the next feed sweep does not delete it.
					Feed feed = getFeedByFeedId(accountId, p.feedId, feeds);
					if(feed == null) {
						feed = new Feed(0, p.feedId, p.feedTitle, (String)null);
						updateFeed(accountId, feed, 0, true);
					}
					// Tags and via are left untouched on this path.
					if(insertOrUpdatePost(accountId, feed, catMap, p, createIfNotExists, false, false)) {
						n++;
					}
				}				
				db.setTransactionSuccessful();
				return n;
			} finally {
				db.endTransaction();
			}
		}

	}

	/**
	 * Replaces the full membership of one tag with the posts listed by the server. An unknown tag
	 * is ignored.
	 */
	public void updatePostTagFromServer(long accountId, String tag, List<String> posts,
			Map<String, Cat> tags) {
		Cat cat = tags.get(tag);
		if(cat != null) {
			synchronized (descriptor) {
				db.beginTransaction();
				try {
					long tagId = cat.id;
					db.delete("post_cat", "cat_id = ? and account_id = ?", 
							new String[]{String.valueOf(tagId), String.valueOf(accountId)});
					// Only listed google ids that are stored for this account get a row; the
					// others are skipped.
					Cursor c = db.rawQuery(
							"select _id from post p where google_id in (" + DatabaseTools.googleIdsToString(posts)+ ") " +
									"and feed_id in (select _id from feed f where f.account_id = ?)", 
									new String[]{String.valueOf(accountId)});
					try {
						while(c.moveToNext()) {
							ContentValues v = new ContentValues();
							v.put("account_id", accountId);
							v.put("cat_id", tagId);
							v.put("post_id", c.getLong(0));
							db.insert("post_cat", null, v);
						}			
					} finally {
						c.close();
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}
	}

	/**
	 * Applies the server's full list for one status. If hasStatus is true, posts holds every id
	 * the server says has the status; if false, every id that lacks it. Both the client and server
	 * fields are overwritten, so any local change to this status not yet sent is replaced. The
	 * method returns the listed ids that are not stored locally.
	 */
	public Collection<String> updatePostStatusesFromServer(long accountId,
			PostStatus status, boolean hasStatus, List<String> posts) {
		synchronized (descriptor) {
			db.beginTransaction();
			try {
				Set<String> withStatus = new HashSet<String>();
				Set<String> withoutStatus = new HashSet<String>();
				Set<String> notFoundIds = new HashSet<String>(posts);
				// Loads every post of the account, splitting them by current local value, and
				// removes each stored id from notFoundIds.
				Cursor c = db.query(
						"post", 
						new String[]{"_id", "google_id", status.clientStatusField}, 
						"feed_id in (" +
								"select _id from feed f " +
								"where f.account_id = ?)", 
						new String[]{String.valueOf(accountId)},
						null, null, null);
				try {
					while(c.moveToNext()) {
						String googleId = c.getString(1);
						notFoundIds.remove(googleId);
						if(c.getInt(2) == 1) {
							withStatus.add(googleId);
						} else {
							withoutStatus.add(googleId);
						}
					}
				} finally {
					c.close();
				}
				// With hasStatus true, only listed posts are set and every unlisted post that has
				// the status is unset. With false it is the other way round.
				Set<String> toSet = null;
				if(hasStatus) {
					toSet = new HashSet<String>();
				} else {
					toSet = new HashSet<String>(withoutStatus);
				}
				Set<String> toUnset = null;
				if(hasStatus) {
					toUnset = new HashSet<String>(withStatus);
				} else {
					toUnset = new HashSet<String>();
				}
				// Example with hasStatus true, local with = {a, b}, without = {c} and posts = [b,
				// c, z]: toSet = {c}, toUnset = {a}, and z is returned as not found.
				for(String googleId : posts) {
					if(hasStatus) {
						if(withoutStatus.contains(googleId)) {
							toSet.add(googleId);
						}
						toUnset.remove(googleId);
					} else {
						if(withStatus.contains(googleId)) {
							toUnset.add(googleId);
						}
						toSet.remove(googleId);
					}
				}
				Log.d("ValraZo", "db.updatePostStatusesFromServer set = "+toSet.size()+"; unset = " + toUnset.size());
				ContentValues vSet = new ContentValues();
				vSet.put(status.clientStatusField, 1);
				vSet.put(status.serverStatusField, 1);
				db.update("post", vSet, "google_id in (" +
							DatabaseTools.googleIdsToString(toSet)+") " +
									"and feed_id in (select _id from feed f where f.account_id = ?)",
									new String[]{String.valueOf(accountId)});
				// The same ContentValues is reused; these puts replace the 1s with 0s for the
				// unset pass.
				vSet.put(status.clientStatusField, 0);
				vSet.put(status.serverStatusField, 0);
				db.update("post", vSet, "google_id in (" +
						DatabaseTools.googleIdsToString(toUnset)+") " +
								"and feed_id in (select _id from feed f where f.account_id = ?)",
								new String[]{String.valueOf(accountId)});
				db.setTransactionSuccessful();
				return notFoundIds;
			} finally {
				db.endTransaction();
			}
		}

	}
	
	/**
	 * Inner, non-static class, so it needs an enclosing SyncDao instance. It pairs the
	 * continuation token for the next page with a crawl time for insertLentaPosts to pass to
	 * checkMaxPostNumber.
	 */
	public final class InsertLentaResult {
		
		public final String continuation;
		
		public final long oldestPostCrawl;
		
		public InsertLentaResult(String continuation, long oldestPostCrawl) {
			this.continuation = continuation;
			this.oldestPostCrawl = oldestPostCrawl;
		}
		
	}

	/**
	 * Stores one page of a stream and returns the continuation to request next, or null to stop
	 * paging. All of it, including any trim, commits as one transaction.
	 */
	public String insertLentaPosts(long accountId, AtomResult atoms,
			Map<String, Feed> feeds, Map<String, Cat> catMap, int maxPostNumber,
			LoadInfo current) {
		// current is loadInfo we try to load now
		synchronized (descriptor) {
			db.beginTransaction();
			try {
				long start1 = System.currentTimeMillis();
				InsertLentaResult res = insertLentaPosts0(db, atoms, accountId, feeds, catMap, current);
				Log.d("ValraZo", "insertLentaPosts0 time=" + (System.currentTimeMillis() - start1));
				String result = res.continuation;
				long oldestCrawlTime = res.oldestPostCrawl;
				long start2 = System.currentTimeMillis();
				try {
					// When the limit trims, returning null stops further paging. The trim and
					// this batch's inserts are kept either way.
					if(checkMaxPostNumber(accountId, oldestCrawlTime, maxPostNumber)) {
						result = null;
					}
					db.setTransactionSuccessful();
					return result;
				} finally {
					Log.d("ValraZo", "checkMaxPostNumber time=" + (System.currentTimeMillis() - start2));
				}
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Returns false at once when maxPostNumber is 0, which means no limit. Otherwise, if at least
	 * maxPostNumber unread posts have crawl times at or after oldestCrawlTime, it deletes older
	 * posts and returns true.
	 */
	private boolean checkMaxPostNumber(long accountId, long oldestCrawlTime,
			int maxPostNumber) {
		if(maxPostNumber == 0) {
			return false;
		}
		Cursor c = db.rawQuery("select count(1) from post p where p.status = 0 and p.feed_id in (select _id from feed f where f.account_id = ?) and crawl >= ?", 
				new String[]{String.valueOf(accountId), String.valueOf(oldestCrawlTime)});
		try {
			if(!c.moveToNext()) {
				throw new RuntimeException("strange error. count doesn't return value");
			}
			int count = c.getInt(0);
			// Finds the crawl time of the maxPostNumber-th newest unread post. Example: with a
			// limit of 100 and 150 unread posts, this is the crawl of the 100th newest, and it
			// becomes the cutoff.
			if(count >= maxPostNumber) {
				// max oldest crawl time
				Cursor c2 = db.rawQuery(
						"select min(crawl) from " +
								"(select crawl from post p where p.status = 0 " +
								"and p.feed_id in (select _id from feed f where f.account_id = ?) " +
								"order by p.crawl desc, p._id asc limit "+maxPostNumber+")",
								new String[]{String.valueOf(accountId)});
				long oldestPostCrawlTime;
				try {
					if(!c2.moveToNext()) {
						throw new RuntimeException("Strange error. min(crawl) doesn't return anything");
					}
					oldestPostCrawlTime = c2.getLong(0);
				} finally {
					c2.close();
				}
				long oldestSavedPostId = 0l;
				// Moves the cutoff back to the newest post at or before it that has a continuation
				// and an account mark whose id is this account id. That post becomes the resume
				// anchor and is marked actual. If none is found, the anchor id stays 0.
				Cursor cc = db.rawQuery(
						"select p.crawl, p.load_info, p._id from post p " +
								"where crawl <= ? and continuation is not null " +
								"order by crawl desc, _id asc", 
								new String[]{String.valueOf(oldestPostCrawlTime)});
				try {
					LoadInfo accountInfo = new LoadInfo("account", accountId);
					while(cc.moveToNext()) {
						Set<LoadInfo> current = parseLoadInfo(cc.getString(1));
						if(isTestSubLenta(accountInfo, current)) {
							oldestPostCrawlTime = cc.getLong(0);
							oldestSavedPostId = cc.getLong(2);
							ContentValues actual = new ContentValues();
							actual.put("actual", 1);
							db.update("post", actual, "_id = ?", new String[]{String.valueOf(oldestSavedPostId)});
							break;
						}
					}
					// Posts are ordered by crawl descending and then _id ascending, so "older than
					// the anchor" means an earlier crawl, or the same crawl with a larger _id. The
					// delete does not filter on read status, so read posts past the cutoff are
					// removed too. Starred posts are kept.
					String args[] = new String[]{String.valueOf(oldestPostCrawlTime), String.valueOf(oldestPostCrawlTime), String.valueOf(oldestSavedPostId), String.valueOf(accountId)};
					db.delete("post", 
							"starred_status = 0 and (crawl < ? or (crawl = ? and _id > ?)) and feed_id in " +
									"(select _id from feed where account_id = ?)", 
							args);
					// Only starred posts remain before the cutoff after the delete; their stream
					// marks are reset to "normal:0".
					ContentValues v = new ContentValues();
					v.put("load_info", "normal:0");
					db.update("post", v, "crawl < ? and feed_id in (select _id from feed where account_id = ?)",
							new String[]{String.valueOf(oldestPostCrawlTime), String.valueOf(accountId)});
				} finally {
					cc.close();
				}
				return true;
			}
		} finally {
			c.close();
		}
		return false;
		
	}

	/**
	 * Writes the entries in order and decides where paging goes next. If an entry is already
	 * stored with the same crawl and the current stream's mark, this page overlaps data loaded
	 * before. The method then jumps to the continuation of the newest older anchor with a matching
	 * mark, or returns null to stop paging. When it jumps, the remaining entries and the marking
	 * below are skipped.
	 */
	private InsertLentaResult insertLentaPosts0(SQLiteDatabase db, AtomResult atoms,
			long accountId, Map<String, Feed> feeds, Map<String, Cat> catMap, LoadInfo current) {
		long oldestPostCrawl = 0l;
		long start1 = System.currentTimeMillis();
		for(Post p : atoms.entries) {
			Feed feed = getFeedByFeedId(accountId, p.feedId, feeds);
			if(feed == null) {
				feed = new Feed(0, p.feedId, p.feedTitle, (String)null);
				updateFeed(accountId, feed, 0, true);
			} else if(feed.baseLink == null && p.baseLink != null) {
				ContentValues v = new ContentValues();
				v.put("base_link", p.baseLink);
				db.update("feed", v, "_id = ?", new String[]{String.valueOf(feed.id)});
			}
			if(insertNewLentaPost(accountId, feed, catMap, p, current)) {
				// A null batch continuation is bound as an empty string. Rows whose continuation
				// is NULL never pass the <> test, so they are never picked.
				Cursor c = db.rawQuery(
						"select p.continuation, p.load_info, p.crawl from post p " +
								"where actual is not null and crawl < ? and _id <> ? and continuation <> ? order by crawl desc, _id asc", 
								new String[]{String.valueOf(p.crawl), String.valueOf(p.id), atoms.continuation == null ? "" : atoms.continuation});
				try {
					while(c.moveToNext()) {
						Set<LoadInfo> infos = parseLoadInfo(c.getString(1));
						if(isTestSubLenta(current, infos)) {
							return new InsertLentaResult(c.getString(0), c.getLong(2));
						}
					}
				} finally {
					c.close();
				}
				return new InsertLentaResult(null, 0l);
			} else {
				continue;
			}
		}
		Log.d("ValraZo", "insertLentaPosts0.1 time=" + (System.currentTimeMillis() - start1));
		long start2 = System.currentTimeMillis();
		// The last entry serves as the page's oldest post. It receives the batch's continuation
		// and becomes the actual anchor. Anchors newer than it that share the current account
		// stream lose their actual flag, so only the newest resume point stays valid.
		if(atoms.entries.size() > 0) {
			Post last = atoms.entries.get(atoms.entries.size()-1);
			Cursor cl = db.rawQuery(
					"select p.load_info, p.continuation, p._id from post p where crawl > ? and actual is not null order by crawl desc, _id asc",
					new String[]{String.valueOf(last.crawl)});
			Set<Long> toMarkNotActual = new HashSet<Long>(5);
			try {
				while(cl.moveToNext()) {
					if(isTestSuperLenta(current, parseLoadInfo(cl.getString(0)))) {
						toMarkNotActual.add(cl.getLong(2));
					}
				}
			} finally {
				cl.close();
			}
			Log.d("ValraZo", "insertLentaPosts0.2.1 time=" + (System.currentTimeMillis() - start2));
			ContentValues notActual = new ContentValues();
			notActual.put("actual", (Long)null);
			db.update("post", notActual, "_id in ("+DatabaseTools.idsToString(toMarkNotActual)+")", null);
			ContentValues actualContinuation = new ContentValues();
			actualContinuation.put("continuation", atoms.continuation);
			actualContinuation.put("actual", 1);
			db.update("post", actualContinuation, 
					"feed_id in (select _id from feed f where f.account_id = ?) and google_id = ?", 
					new String[]{String.valueOf(accountId), last.googleId});
		}
		Log.d("ValraZo", "insertLentaPosts0.2 time=" + (System.currentTimeMillis() - start2));
		// With no entries the crawl stays 0, so checkMaxPostNumber then counts every unread post
		// of the account.
		if(atoms.entries.size() > 0) {
			oldestPostCrawl = atoms.entries.get(atoms.entries.size()-1).crawl;
		}
		return new InsertLentaResult(atoms.continuation, oldestPostCrawl);
	}

	/**
	 * Looks in the cache first, then the table. A feed not found is cached as null, but get
	 * returns null for it, so the table is asked again next time; this lets a feed created
	 * meanwhile be found.
	 */
	private Feed getFeedByFeedId(long accountId, String feedId,
			Map<String, Feed> cache) {
		Feed feed = cache.get(feedId);
		if(feed == null) {
			feed = getFeed(accountId, feedId);
			cache.put(feedId, feed);
		}
		return feed;
	}

	private Feed getFeed(long accountId, String feedId) {
		Cursor cursor = db.query("feed", FEED_COLUMNS, 
				"feed_id = ? and account_id = ?", 
				new String[]{feedId, String.valueOf(accountId)}, null, null, null);
		try {
			if(!cursor.moveToNext()) {
				return null;
			}
			// The Feed is built only from the four FEED_COLUMNS; its categories are not loaded.
			return new Feed(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
		} finally {
			cursor.close();
		}
	}

	/**
	 * Ages are in days; 0 turns a pass off and -1 sets the cutoff to now. Only read posts whose
	 * read state is already synced and that are not actual anchors are deleted. Example:
	 * maxPostAge 7 gives minDate = now - 604800000 ms.
	 */
	public void deleteOldPosts(long accountId,
			long maxPostAge, long maxStarredPostAge) {
		synchronized (descriptor) {
			db.beginTransaction();
			try {
				if(maxPostAge != 0l) {
					if(maxPostAge == -1) {
							maxPostAge = 0l;
					}
					long minDate = System.currentTimeMillis();
					minDate -= 86400l * maxPostAge * 1000l;
					Log.d("ValraZo", "deleting old posts. minDate = " + minDate);
					db.delete(
							"post", 
							"actual is null and "+ 
							"feed_id in (" +
									"select f._id from feed f " +
									"where f.account_id = ?) and "+
									"published < ? and status = 1 and server_status = 1 and starred_status <> 1", 
							new String[]{String.valueOf(accountId), String.valueOf(minDate)});
						
				}
				if(maxStarredPostAge != 0l) {
					if(maxStarredPostAge == -1) {
						maxStarredPostAge = 0l;
					}
					long minDate = System.currentTimeMillis();
					minDate -= 86400l * maxStarredPostAge * 1000l;
					Log.d("ValraZo", "deleting old starred posts. minDate = " + minDate);
					db.delete(
							"post", 
							"actual is null and "+ 
							"feed_id in (" +
									"select f._id from feed f " +
									"where f.account_id = ?) and "+
									"published < ? and status = 1 and server_status = 1 and starred_status = 1", 
							new String[]{String.valueOf(accountId), String.valueOf(minDate)});
						
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Looks up the post by google_id within the feed. A stored post gets a normal:0 mark added,
	 * its summary file rewritten and its row updated, and the method returns false. A missing post
	 * is inserted only if createIfNotExists is set, and then it returns true.
	 */
	private boolean insertOrUpdatePost(long accountId, Feed feed, Map<String, Cat> catMap, Post p, boolean createIfNotExists, boolean updateTags, boolean updateVia) {
		Cursor cursor = db.query("post", FEED_LOAD_COLUMNS, 
				"google_id = ? and feed_id = ?", 
				new String[]{p.googleId, String.valueOf(feed.id)}, null, null, null);
		try {
			if(cursor.moveToNext()) {
				long postId = cursor.getLong(0);
				Set<LoadInfo> infoSet = parseLoadInfo(cursor.getString(1));
				infoSet.add(new LoadInfo("normal", 0));
				saveFile(DataDescriptor.getCurrent().getPostFile(postId), p.summary);
				// toValues also copies read, starred, shared and liked from the entry into both
				// the client and server fields.
				db.update("post", toValues(feed.id, p, updateVia, infoSet), "_id = ?", new String[]{String.valueOf(postId)});
				if(updateTags) {
					updatePostLabels(postId, accountId, p, feed, catMap);
				}
				return false;
			}
		} finally {
			cursor.close();
		}
		if(createIfNotExists) {
			// The summary file is written after the insert because its path depends on the new row
			// id.
			long postId = db.insert("post", null, toValues(feed.id, p, updateVia, Arrays.asList(new LoadInfo("normal", 0))));
			saveFile(DataDescriptor.getCurrent().getPostFile(postId), p.summary);
			if(updateTags) {
				updatePostLabels(postId, accountId, p, feed, catMap);
			}
			return true;
		}
		return false;
	}

	/**
	 * Upserts a category by string id and account and stores the row id in u.id. The
	 * broadcast-friends category is always given order 0, so it sorts ahead of positions counted
	 * from 1.
	 */
	private void updateCat(long accountId, Cat u, int order) {
		Cat cat = getCat(accountId, u.catId);
		if("user/-/state/com.google/broadcast-friends".equals(u.catId)) {
			order = 0;
		}
		if(cat == null) {
			u.id = db.insert("cat", null, toValues(accountId, u, order));
		} else {
			u.id = cat.id;
			db.update("cat", toValues(accountId, u, order), "_id = ?", new String[]{String.valueOf(u.id)});
		}
	}

	private ContentValues toValues(long accountId, Feed f, int pos, boolean broadcast) {
		ContentValues values = new ContentValues();
		values.put("title", f.title);
		values.put("feed_id", f.feedId);
		values.put("account_id", accountId);
		// updated = 1 marks the row as seen for the sweep in updateFeeds. broadcast is 1 or null,
		// and the sweep keeps only feeds where it is not null.
		values.put("updated", 1);
		values.put("sortid", pos);
		values.put("broadcast", broadcast ? 1 : null);
		return values;
	}

	private Cat getCat(long accountId, String catId) {
		Cursor cursor = db.query("cat", CAT_COLUMNS, 
				"cat_id = ? and account_id = ?", 
				new String[]{catId, accountId+""}, null, null, null);
		try {
			if(!cursor.moveToNext()) {
				return null;
			}
			return new Cat(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
		} finally {
			cursor.close();
		}
	}

	/**
	 * True when any entry in the set is an account mark whose id equals test's id.
	 */
	private boolean isTestSubLenta(LoadInfo test, Set<LoadInfo> list) {
		for(LoadInfo loadInfo : list) {
			if(isTestSubLenta(test, loadInfo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Roles are swapped: true only if test itself is an account mark and some entry has the same
	 * id. The entries' types are not checked.
	 */
	private boolean isTestSuperLenta(LoadInfo test, Set<LoadInfo> list) {
		for(LoadInfo loadInfo : list) {
			if(isTestSubLenta(loadInfo, test)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if test LoadInfo is a sub lenta of list LoadInfo:
	 * list must be an account lenta with the same load id.
	 */
	private boolean isTestSubLenta(LoadInfo test, LoadInfo list) {
		// The type of test is not compared; only its loadId is.
		return "account".equals(list.typeId) && test.loadId == list.loadId;
		
	}
	
	/**
	 * Returns true only when the post is already stored with the same crawl time and already
	 * carries the current stream's mark, which tells the caller the page overlaps older data. In
	 * every other case it inserts or updates the post, adds the current mark, rewrites the summary
	 * file, relinks labels and returns false.
	 */
	private boolean insertNewLentaPost(long accountId, Feed feed, Map<String, Cat> catMap, Post p, LoadInfo current) {
		Cursor cursor = db.query("post", FEED_CRAWL_COLUMNS, 
				"google_id = ? and feed_id = ?", 
				new String[]{p.googleId, String.valueOf(feed.id)}, null, null, null);
		try {
			if(cursor.moveToNext()) {
				long currentCrawl = cursor.getLong(1);
				Set<LoadInfo> infos = parseLoadInfo(cursor.getString(2));
				if(currentCrawl != p.crawl || !isTestSubLenta(current, infos)) {
					long postId = cursor.getLong(0);
					infos.add(current);
					db.update("post", toValues(feed.id, p, true, infos), "_id = ?", new String[]{String.valueOf(postId)});
					saveFile(DataDescriptor.getCurrent().getPostFile(postId), p.summary);
					updatePostLabels(postId, accountId, p, feed, catMap);
					return false;
				} else {
					return true;
				}
			}
		} finally {
			cursor.close();
		}
		long postId = db.insert("post", null, toValues(feed.id, p, true, Arrays.asList(current)));
		saveFile(DataDescriptor.getCurrent().getPostFile(postId), p.summary);
		updatePostLabels(postId, accountId, p, feed, catMap);
		return false;
	}

	/**
	 * Creates the parent folders and writes the text, writing an empty file for a null summary. An
	 * IOException becomes a RuntimeException, which leaves the caller's transaction without
	 * setTransactionSuccessful, so its row changes roll back.
	 */
	private void saveFile(String fileName, String s) {
		try {
			new File(fileName).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(fileName);
			try {
				if(s == null) {
					s = "";
				}
				StreamTools.writeFromString(s, out);
			} finally {
				StreamTools.close(out);
			}
		} catch(IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	private ContentValues toValues(long accountId, Cat cat, int order) {
		ContentValues values = new ContentValues();
		values.put("cat_id", cat.catId);
		values.put("label", cat.label);
		values.put("account_id", accountId);
		values.put("sortid", order);
		values.put("updated", 1);
		return values;
	}

	/**
	 * Returns the src of the first img tag only, trying RegexpTools.srcPattern first and then
	 * srcPattern2. It returns null when there is no summary or thumbnails are turned off in the
	 * settings.
	 */
	private String getImg(String summary) {
		if(summary == null) {
			return null;
		}
		if(!ValraZo.getSettings().isPostThumb()) {
			return null;
		}
		Matcher m = imgP.matcher(summary);
        if(m.find()) {
            String internal = m.group(1);
            Matcher srcMatcher = RegexpTools.srcPattern.matcher(internal);
            if(srcMatcher.find()) {
                return srcMatcher.group(1);
            }
            srcMatcher = RegexpTools.srcPattern2.matcher(internal);
            if(srcMatcher.find()) {
                return srcMatcher.group(1);
            }
        }
		return null;
		
	}
	
	/**
	 * Turns the HTML into plain text and cuts it to 1.5 × summarySize before cleanup, which bounds
	 * the work. It strips the object replacement characters that fromHtml leaves for embedded
	 * objects, trims, and cuts again. Example with summarySize 100: 400 chars become 150, then
	 * cleanup leaves 140, and the result is the first 100 plus "...". Text of exactly 100 chars
	 * also gets "..." added.
	 */
	private String getSmallSummary(String summary) {
		if(summary == null) {
			return null;
		}
		if(!ValraZo.getSettings().isPostSummary()) {
			return null;
		}
		StringBuilder b = new StringBuilder(Html.fromHtml(summary));
		if(b.length() > (int)(summarySize*1.5)) {
			b.delete((int)(summarySize*1.5), b.length());
		}
		RegexpTools.replace(b, "\uFFFC", "");

		StringBuilder r = new StringBuilder(b.toString().trim());
		if(r.length() >= summarySize) {
			r.delete(summarySize, r.length()).append("...");
		}
		return r.toString();
	}

	/**
	 * Builds a full post row from a server entry. Each status is written to both its client and
	 * server field, so the row starts with no pending changes. via is written only when updateVia
	 * is set; otherwise an update keeps the stored value.
	 */
	private ContentValues toValues(long feedId, Post p, boolean updateVia, Collection<LoadInfo> infos) {
		ContentValues v = new ContentValues();
		v.put("google_id", p.googleId);
		v.put("title", p.title);
		v.put("feed_id", feedId);
		v.put("published", p.published.getTime());
		v.put("updated", p.updated.getTime());
		v.put("link", p.link);
		v.put("summary", getSmallSummary(p.summary));
		v.put("author", p.author);
		v.put("crawl", p.crawl);
		v.put("image", getImg(p.summary));
		if(updateVia) {
			v.put("via", p.via);
		}
		v.put("liking_users", p.likingUsers);
		int temp;
		if(p.isRead()) {
			temp = 1;
		} else {
			temp = 0;
		}
		v.put("server_status", temp);
		v.put("status", temp);
		if(p.isStarred()) {
			temp = 1;
		} else {
			temp = 0;
		}
		v.put("server_starred_status", temp);
		v.put("starred_status", temp);
		if(p.isShared()) {
			temp = 1;
		} else {
			temp = 0;
		}
		v.put("server_shared_status", temp);
		v.put("shared_status", temp);
		if(p.isLiked()) {
			temp = 1;
		} else {
			temp = 0;
		}
		v.put("server_liked_status", temp);
		v.put("liked_status", temp);
		v.put("load_info", toString(infos));
		String enclosure = p.enclosureLink;
		// Only audio or video enclosures are kept. A type containing both words counts as video,
		// because video is checked first.
		if(p.enclosureType == null || (!p.enclosureType.contains("video") && !p.enclosureType.contains("audio"))) {
			enclosure = null;
		}
		v.put("enclosure_link", enclosure);
		if(enclosure != null) {
			// 1 - video, 2 - audio
			v.put("enclosure_type", p.enclosureType.contains("video") ? 1 : 2);
			v.put("enclosure_type_s", p.enclosureType);
		} else {
			v.put("enclosure_type", 0);
			v.put("enclosure_type_s", (String)null);
		}
		return v;
	}

	/**
	 * Serializes marks as "type:id;" each. Example: normal:0 and account:5 give
	 * "normal:0;account:5;". parseLoadInfo reads the format back.
	 */
	private String toString(Collection<LoadInfo> loadInfos) {
		StringBuilder buf = new StringBuilder();
		for(LoadInfo info : loadInfos) {
			buf.append(info.typeId).append(":").append(info.loadId).append(";");
		}
		return buf.toString();
	}

	/**
	 * Skips the feed's own categories among the post's labels and adds the broadcast-friends tag
	 * for broadcast posts. Then replaces the post's post_cat rows, dropping labels missing from
	 * catMap. A feed whose categories are null has none to skip.
	 */
	private void updatePostLabels(long id, long accountId, Post p, Feed f, Map<String, Cat> catMap) {
		List<String> allLabels = p.getUserLabels();
		// The post's post_cat rows are removed and rebuilt from scratch, so labels dropped on the
		// server disappear locally. A label listed twice gets two rows.
		List<String> tags = new ArrayList<String>(allLabels.size());
		for(String label : allLabels) {
			// We skip feed's categories
			boolean feedCategory = false;
			for(Cat c : f.categories != null ? f.categories : new ArrayList<Cat>()) {
				if(label.equals(c.catId)) {
					feedCategory = true;
					break;
				}
			}
			if(!feedCategory) {
				tags.add(label);
			}
		}
		if(p.isBroadcast()) {
			tags.add("user/-/state/com.google/broadcast-friends");
		}
		db.delete("post_cat", "post_id = ?", new String[]{String.valueOf(id)});
		for(String tag : tags) {
			Cat cat = catMap.get(tag);
			if(cat != null) {
				ContentValues pc = new ContentValues();
				pc.put("account_id", accountId);
				pc.put("post_id", id);
				pc.put("cat_id", cat.id);
				db.insert("post_cat", null, pc);
			}
		}
		
	}
	
	/**
	 * Inverse of toString. A null input gives an empty set, and the returned set is mutable
	 * because callers add marks to it. Each segment is split at its first colon. A segment with no
	 * colon, or a non-numeric id, throws. Example: "normal:0;account:5;" gives {normal:0,
	 * account:5}.
	 */
	private Set<LoadInfo> parseLoadInfo(String loadInfo) {
		if(loadInfo == null) {
			return new HashSet<LoadInfo>();
		}
		String[] infos = loadInfo.split(";");
		Set<LoadInfo> result = new HashSet<LoadInfo>(infos.length);
		for(String info : infos) {
			if(info.length() != 0) {
				String l = info.substring(0, info.indexOf(":"));
				String r = info.substring(info.indexOf(":")+1);
				result.add(new LoadInfo(l, Long.valueOf(r)));
			}
		}
		return result;
	}
	
	/**
	 * Stores -1 when loading failed and 3 otherwise.
	 */
	public void updateAllImagesLoaded(long postId, boolean hasErrors) {
		ContentValues v = new ContentValues();
		v.put("images_loaded", hasErrors ? -1 : 3);
		synchronized (descriptor) {
			db.update("post", v, "_id = ?", new String[]{String.valueOf(postId)});
		}
	}

	/**
	 * Success stores 1 and resets images_loaded to 0, so fetchPostsNoImages picks the post up
	 * again. Failure stores -1, which keeps the post out of fetchNotLoadedPosts.
	 */
	public void updateContentLoaded(long postId, boolean hasErrors) {
		ContentValues v = new ContentValues();
		v.put("content_loaded", hasErrors ? -1 : 1);
		if(!hasErrors) {
			v.put("images_loaded", 0);
		}
		synchronized (descriptor) {
			db.update("post", v, "_id = ?", new String[]{String.valueOf(postId)});
		}
	}

	/**
	 * Stores -1 or 1; either value keeps the post out of fetchNotLoadedEnclosures, which wants 0.
	 */
	public void updateEnclosureLoaded(long postId, boolean hasErrors) {
		ContentValues v = new ContentValues();
		v.put("enclosure_loaded", hasErrors ? -1 : 1);
		synchronized (descriptor) {
			db.update("post", v, "_id = ?", new String[]{String.valueOf(postId)});
		}
	}
	
	/**
	 * Posts with content not yet tried, newest first. Feeds with custom settings follow their own
	 * load_content; other feeds follow the account flag, passed as "AUTO" or "NEVER" through a
	 * bound argument. The caller must close the cursor.
	 */
	public Cursor fetchNotLoadedPosts(long accountId, boolean accountLoad, boolean onlyForUnread) {
		String loadContent;
		if(accountLoad) {
			loadContent = "AUTO";
		} else {
			loadContent = "NEVER";
		}
		return db.rawQuery(
				"select  p._id, f.custom_settings, f.load_content, f.mobilizer " +
						"from post p, feed f " +
						"where " +
						"p.feed_id = f._id and " +
						"f.account_id = ? " +
						"and ((f.custom_settings = 1 and f.load_content <> 'NEVER') or (f.custom_settings = 0 and ? <> 'NEVER')) "+
						"and p.content_loaded == 0 "+
						(onlyForUnread ? "and p.status = 0" : "") + " " +
								"order by p.published desc" 
				, new String[]{String.valueOf(accountId), loadContent});
	}

    /**
     * A feed with custom settings qualifies when it loads audio or video. Other feeds qualify when
     * the account value is anything but '0'. Only posts with a link and enclosure_loaded 0 are
     * returned. The column order is the same as in fetchPostsNoImages.
     */
    public Cursor fetchNotLoadedEnclosures(long accountId, String accountLoad, boolean onlyForUnread) {
        return db.rawQuery(
                "select " +
                        "p._id, " +
                        "p.title, " +
                        "p.summary, " +
                        "p.published, " +
                        "p.status, " +
                        "f.title, " +
                        "p.link, " +
                        "p.starred_status, " +
                        "p.shared_status, " +
                        "p.images_loaded, " +
                        "p.author, " +
                        "p.liked_status, " +
                        "p.via, " +
                        "p.liking_users, " +
                        "p.google_id, " +
                        "p.enclosure_link, " +
                        "p.enclosure_type, " +
                        "p.enclosure_type_s, " +
                        "p.content_loaded, " +
                        "f.custom_settings, " +
                        "f.open_cached, " +
                        "f.load_content, " +
                        "f.view_open, " +
                        "p.enclosure_loaded, " +
                        "f.load_audio, " +
                        "f.load_video " +
                        "from post p, feed f " +
                        "where " +
                        "p.feed_id = f._id and " +
                        "f.account_id = ? " +
                        "and ((f.custom_settings = 1 and (f.load_audio == 1 or f.load_video == 1)) or (f.custom_settings = 0 and ? <> '0')) and " +
                        "p.enclosure_loaded == 0 and " +
                        "p.enclosure_link is not null " +
                        (onlyForUnread ? "and p.status = 0" : "") + " " +
                        "order by p.published desc"
                , new String[]{String.valueOf(accountId), accountLoad});
    }

	/**
	 * Posts whose images are not yet loaded, newest first, with the same columns as
	 * fetchNotLoadedEnclosures. The boolean account flag is bound as "1" or "0" and compared
	 * against '0'.
	 */
	public Cursor fetchPostsNoImages(long accountId, boolean accountLoad, boolean onlyForUnread) {
		return db.rawQuery(
				"select " +
						"p._id, " +
						"p.title, " +
						"p.summary, " +
						"p.published, " +
						"p.status, " +
						"f.title, " +
						"p.link, " +
						"p.starred_status, " +
						"p.shared_status, " +
						"p.images_loaded, " +
						"p.author, " +
						"p.liked_status, " +
						"p.via, " +
						"p.liking_users, " +
						"p.google_id, " +
                        "p.enclosure_link, " +
						"p.enclosure_type, " +
						"p.enclosure_type_s, " +
						"p.content_loaded, " +
						"f.custom_settings, " +
						"f.open_cached, " +
						"f.load_content, " +
						"f.view_open, " +
						"p.enclosure_loaded, " +
						"f.load_audio, " +
						"f.load_video " +
						"from post p, feed f " +
						"where " +
						"p.feed_id = f._id and " +
						"f.account_id = ? " +
						"and ((f.custom_settings = 1 and f.load_images <> 0) or (f.custom_settings = 0 and ? <> '0')) and " +
						"p.images_loaded == 0 " +
						(onlyForUnread ? "and p.status = 0" : "") + " " +
								"order by p.published desc" 
				, new String[]{String.valueOf(accountId), accountLoad ? "1" : "0"});
	}

	/**
	 * Counts the account's posts whose content_loaded is not 0, so failures stored as -1 count
	 * too. count() always yields a row, so the exception is only a guard.
	 */
	public int fetchPostsWithContentCount(long accountId) {
		Cursor c = db.rawQuery(
				"select count(1) from post where content_loaded <> 0 and feed_id in (select _id from feed f where f.account_id = ?)",
				new String[]{String.valueOf(accountId)});
		try {
			if(!c.moveToNext()) {
				throw new RuntimeException("Can't get number of posts with loaded content");
			}
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/**
	 * Counts enclosure_loaded values other than 0, which includes failures stored as -1.
	 */
	public int fetchPostsWithEnclosureCount(long accountId) {
		Cursor c = db.rawQuery(
				"select count(1) from post where enclosure_loaded <> 0 and feed_id in (select _id from feed f where f.account_id = ?)",
				new String[]{String.valueOf(accountId)});
		try {
			if(!c.moveToNext()) {
				throw new RuntimeException("Can't get number of posts with loaded enclosures");
			}
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

    /**
     * Counts images_loaded values other than 0, which includes failures stored as -1 and finished
     * loads stored as 3.
     */
    public int fetchPostsWithImagesCount(long accountId) {
		Cursor c = db.rawQuery(
				"select count(1) from post where images_loaded <> 0 and feed_id in (select _id from feed f where f.account_id = ?)",
				new String[]{String.valueOf(accountId)});
		try {
			if(!c.moveToNext()) {
				throw new RuntimeException("Can't get number of posts with loaded images");
			}
			return c.getInt(0);
		} finally {
			c.close();
		}
	}
	
}

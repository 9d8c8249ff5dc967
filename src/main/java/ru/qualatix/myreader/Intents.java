/*
 * Holds the broadcast action strings the reader exchanges and builds the intents that carry them.
 * Actions without data have shared, prebuilt Intent objects. Actions that need an id get a new
 * Intent on each call, carrying a long extra. CONNECTION_CHANGE reuses the platform's connectivity
 * action instead of an app-specific one.
 */
package ru.qualatix.myreader;

import android.content.Intent;

public class Intents {
    public static final String POST_LIST_CHANGE = "ru.qualatix.myreader.PostListChange";
    public static final String FULL_POST_CHANGE = "ru.qualatix.myreader.FullPostChange";
    public static final String SYNC_START = "ru.qualatix.myreader.SyncStart";
    public static final String SYNC = "ru.qualatix.myreader.Sync";
    public static final String SYNC_ERROR = "ru.qualatix.myreader.SyncError";
    public static final String SYNC_COMPLETE = "ru.qualatix.myreader.SyncComplete";
    public static final String CALC_END = "ru.qualatix.myreader.services.CalcEnd";
    public static final String ACCOUNT_ADD = "ru.qualatix.myreader.AccountAdd";
    public static final String CLEAR_CACHE = "ru.qualatix.myreader.ClearCache";
    public static final String MODE_CHANGE = "ru.qualatix.myreader.ModeChange";
    public static final String UPDATE_STATS = "ru.qualatix.myreader.UpdateStats";
    public static final String TIMER = "ru.qualatix.myreader.Timer";
    public static final String STORAGE_CHANGE = "ru.qualatix.myreader.StorageChange";
    public static final String CONNECTION_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String DAO_REOPEN = "ru.qualatix.myreader.DaoReopen";
    public static final String ONE_POST_CHANGE = "ru.qualatix.myreader.OnePostChange";
    public static final String CLOSE_POSTS = "ru.qualatix.myreader.ClosePosts";

    /**
     * These instances are shared process-wide, so an extra that a caller adds to one stays on it
     * for every later sender.
     */
    public static final Intent postListChangeIntent = new Intent(POST_LIST_CHANGE);
    public static final Intent fullPostChangeIntent = new Intent(FULL_POST_CHANGE);
    public static Intent syncStartIntent = new Intent(SYNC_START);
    public static Intent syncErrorIntent = new Intent(SYNC_ERROR);
    public static Intent syncCompleteIntent = new Intent(SYNC_COMPLETE);
    public static Intent accountAddIntent = new Intent(ACCOUNT_ADD);
    public static Intent clearCacheIntent = new Intent(CLEAR_CACHE);
    public static final Intent modeChangeIntent = new Intent(MODE_CHANGE);

    /**
     * Adds the extra only for a non-null value, so receivers see the key as absent instead of
     * holding null. The same intent is returned either way, so calls can chain.
     */
    private static Intent put(Intent i, String key, Long value) {
        if (value != null) {
            return i.putExtra(key, value.longValue());
        }
        return i;
    }

    /**
     * String counterpart of the Long helper above, with the same null rule.
     */
    private static Intent put(Intent i, String key, String value) {
        if (value != null) {
            return i.putExtra(key, value);
        }
        return i;
    }

    /**
     * Receivers read the id under the key postId.
     */
    public static Intent onePostChangeIntent(long postId) {
        final Intent intent = new Intent(ONE_POST_CHANGE);
        intent.putExtra("postId", postId);
        return intent;
    }

    /**
     * The account id travels under accountId, the same key the sync and calc-end intents below
     * use.
     */
    public static Intent updateStats(long accountId) {
        final Intent intent = new Intent(UPDATE_STATS);
        intent.putExtra("accountId", accountId);
        return intent;
    }

    public static Intent syncIntent(long accountId) {
        final Intent intent = new Intent(SYNC);
        intent.putExtra("accountId", accountId);
        return intent;
    }

    public static Intent calcEndIntent(long accountId) {
        final Intent intent = new Intent(CALC_END);
        intent.putExtra("accountId", accountId);
        return intent;
    }
}

/*
 * Edits one account's sync, cleanup, image and podcast settings on a standard preference screen,
 * and builds an AccountPreferences snapshot for the rest of the app. The screen edits the default
 * SharedPreferences. onCreate therefore copies the account's own file into the default file under
 * the names in keys. onPause copies those keys back into the account file and then calls
 * SyncService.initAutoSync. getPreferences reads either the account file or the global settings in
 * the default file, depending on the account's custom-settings flag.
 */
package ru.qualatix.myreader.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import java.util.Map;

import ru.qualatix.common.RegistrationTools;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.mobilizers.Mobilizers;
import ru.qualatix.myreader.model.AccountPreferences;
import ru.qualatix.myreader.system.SyncService;

public final class AccountPreferencesActivity extends PreferenceActivity {

    /**
     * Intent extra holding the account's long id. onCreate calls getExtras without a null check,
     * so the extras bundle must be present.
     */
    public static final String ACCOUNT_ID = "accountId";

    /**
     * Intent extra holding the display name that is appended to the screen title.
     */
    public static final String ACCOUNT_NAME = "accountName";

    /**
     * These are the only keys that copy moves between files, so a key missing here is neither
     * loaded into the screen nor saved back to the account. Each starts with "a_", which keeps the
     * account screen's values apart from the unprefixed global settings in the same default file.
     */
    public static final String[] keys = {"a_max_unread_posts",
            "a_max_post_age", "a_keep_starred",
            "a_auto_sync", "a_auto_sync_time", "a_auto_sync_wifi_only", "a_auto_sync_wifi_connected",
            "a_custom_settings",
            "a_load_images", "a_load_images_wifi_only", "a_max_images_number", "a_load_images_unread",
            "a_auto_sync_not_more_often", "a_auto_sync_not_more_often_time", "a_auto_sync_startup",
            "a_load_starred",
            "a_load_audio_podcasts", "a_load_video_podcasts", "a_load_content_new", "a_full_text_service"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final long accountId = this.getIntent().getExtras().getLong(ACCOUNT_ID);
        final String accountName = this.getIntent().getExtras().getString(ACCOUNT_NAME);
        // Both files are kept in fields because onPause copies between them in the opposite
        // direction.
        this.dp = PreferenceManager.getDefaultSharedPreferences(this);
        this.p = getPreferences0(accountId, this);
        // This copy must run before super.onCreate and addPreferencesFromResource, so the widgets,
        // which read the default file, start with this account's values. Keys the account lacks
        // are removed, so values left behind by the previously edited account do not show.
        copy(this.dp, this.p);
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.syncpreferences);
        setContentView(R.layout.sync_preferences);
        this.setTitle(this.getString(R.string.sync_settings) + ": " + accountName);
        // Deleting the account asks for confirmation first; on yes the account is removed through
        // the write DAO and the screen closes.
        Button btn = (Button) this.findViewById(R.id.account_delete);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(AccountPreferencesActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.delete_account)
                        .setMessage(R.string.really_delete_account)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ValraZo.getWriteDao().deleteAccount(accountId);
                                AccountPreferencesActivity.this.finish();
                            }
                        })
                        .setNegativeButton(R.string.no, null).show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This is the reverse copy, from the default file to the account file. It is committed
        // before SyncService.initAutoSync is called.
        copy(this.p, this.dp);
        SyncService.initAutoSync();
    }

    /**
     * The destination comes first: copy(dp, p) loads the account into the screen and copy(p, dp)
     * saves it back. The commit is synchronous.
     */
    public static void copy(SharedPreferences to, SharedPreferences from) {
        SharedPreferences.Editor editor = copyAndDontCommit(to, from);
        editor.commit();
    }

    /**
     * Builds the edits for every key in keys without committing them, so the caller decides when
     * to commit or apply. A key present in from is written with its own type. A key absent from
     * from is removed from to. A value of any other type, such as a string set, leaves the entry
     * in to unchanged. Example: if from holds a_auto_sync=true and no a_full_text_service, to gets
     * a_auto_sync=true and loses a_full_text_service.
     */
    public static SharedPreferences.Editor copyAndDontCommit(SharedPreferences to, SharedPreferences from) {
        SharedPreferences.Editor editor = to.edit();
        Map<String, ?> map = from.getAll();
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null) {
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                }
            } else {
                editor.remove(key);
            }
        }
        return editor;
    }

    /**
     * Opens a private file per account; its name is PREFIX, declared below, followed by the id.
     */
    public static SharedPreferences getPreferences0(long accountId, Context ctx) {
        // One file per account, e.g. id 42 gives "account_42".
        return ctx.getSharedPreferences(PREFIX + accountId, Context.MODE_PRIVATE);
    }

    /**
     * When the account file's a_custom_settings is true, every value comes from that file's "a_"
     * keys. Otherwise every value comes from the unprefixed keys in the default file, so the
     * global settings apply to each account without custom settings. The pro flag always comes
     * from RegistrationTools, never from preferences.
     */
    public static AccountPreferences getPreferences(long accountId, Context ctx) {
        SharedPreferences prefs = getPreferences0(accountId, ctx);
        final boolean custom = prefs.getBoolean("a_custom_settings", false);
        final boolean pro = RegistrationTools.isPro(ctx);
        final AccountPreferences preferences;
        if (custom) {
            // Numeric settings are stored as strings and parsed here. For example, "500" gives
            // 500, and a missing key falls back to "800" and gives 800. A non-numeric string
            // throws NumberFormatException.
            int maxUnreadPosts = Integer.valueOf(prefs.getString("a_max_unread_posts", "800"));
            int maxPostAge = Integer.valueOf(prefs.getString("a_max_post_age", "3"));
            boolean autoSync = prefs.getBoolean("a_auto_sync", false);
            int autoSyncTime = Integer.valueOf(prefs.getString("a_auto_sync_time", "60"));
            boolean autoSyncWifiOnly = prefs.getBoolean("a_auto_sync_wifi_only", false);
            boolean autoSyncWifiConnected = prefs.getBoolean("a_auto_sync_wifi_connected", false);
            boolean loadImages = prefs.getBoolean("a_load_images", false);
            boolean loadImagesWiFiOnly = prefs.getBoolean("a_load_images_wifi_only", false);
            int maxImagesNumber = Integer.valueOf(prefs.getString("a_max_images_number", "100"));
            boolean loadImagesUnread = prefs.getBoolean("a_load_images_unread", true);
            boolean doNotSyncTooOften = prefs.getBoolean("a_auto_sync_not_more_often", false);
            int minSyncTime = Integer.valueOf(prefs.getString("a_auto_sync_not_more_often_time", "15"));
            boolean syncAtStartup = prefs.getBoolean("a_auto_sync_startup", false);
            boolean loadStarred = prefs.getBoolean("a_load_starred", false);
            boolean keepStarred = prefs.getBoolean("a_keep_starred", true);
            boolean loadAudio = prefs.getBoolean("a_load_audio_podcasts", false);
            boolean loadVideo = prefs.getBoolean("a_load_video_podcasts", false);
            boolean loadContent = prefs.getBoolean("a_load_content_new", false);
            // Mobilizers.valueOf throws IllegalArgumentException if the stored name matches no
            // constant; a missing key falls back to INSTAPAPER.
            Mobilizers mobilizer = Mobilizers.valueOf(prefs.getString("a_full_text_service", Mobilizers.INSTAPAPER.name()));
            // The constructor takes loadContent, loadVideo and loadAudio in that order, unlike the
            // order in which they are read above.
            preferences = new AccountPreferences(maxUnreadPosts, maxPostAge, autoSync, autoSyncTime, autoSyncWifiOnly, autoSyncWifiConnected,
                    loadImages, loadImagesWiFiOnly, maxImagesNumber, loadImagesUnread, doNotSyncTooOften, minSyncTime, syncAtStartup, loadStarred,
                    keepStarred, loadContent, loadVideo, loadAudio, pro, mobilizer);
        } else {
            // In the global fallback the defaults match the custom branch except for
            // auto_sync_wifi_only, which defaults to true here and to false above.
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            int maxUnreadPosts = Integer.valueOf(prefs.getString("max_unread_posts", "800"));
            int maxPostAge = Integer.valueOf(prefs.getString("max_post_age", "3"));
            boolean autoSync = prefs.getBoolean("auto_sync", false);
            int autoSyncTime = Integer.valueOf(prefs.getString("auto_sync_time", "60"));
            boolean autoSyncWifiOnly = prefs.getBoolean("auto_sync_wifi_only", true);
            boolean autoSyncWifiConnected = prefs.getBoolean("auto_sync_wifi_connected", false);
            boolean loadImages = prefs.getBoolean("load_images", false);
            boolean loadImagesWiFiOnly = prefs.getBoolean("load_images_wifi_only", false);
            int maxImagesNumber = Integer.valueOf(prefs.getString("max_images_number", "100"));
            boolean loadImagesUnread = prefs.getBoolean("load_images_unread", true);
            boolean doNotSyncTooOften = prefs.getBoolean("auto_sync_not_more_often", false);
            int minSyncTime = Integer.valueOf(prefs.getString("auto_sync_not_more_often_time", "15"));
            boolean syncAtStartup = prefs.getBoolean("auto_sync_startup", false);
            boolean loadStarred = prefs.getBoolean("load_starred", false);
            boolean keepStarred = prefs.getBoolean("keep_starred", true);
            boolean loadAudio = prefs.getBoolean("load_audio_podcasts", false);
            boolean loadVideo = prefs.getBoolean("load_video_podcasts", false);
            boolean loadContent = prefs.getBoolean("load_content_new", false);
            Mobilizers mobilizer = Mobilizers.valueOf(prefs.getString("full_text_service", Mobilizers.INSTAPAPER.name()));
            preferences = new AccountPreferences(maxUnreadPosts, maxPostAge, autoSync, autoSyncTime, autoSyncWifiOnly, autoSyncWifiConnected,
                    loadImages, loadImagesWiFiOnly, maxImagesNumber, loadImagesUnread, doNotSyncTooOften, minSyncTime, syncAtStartup, loadStarred,
                    keepStarred, loadContent, loadVideo, loadAudio, pro, mobilizer);
        }
        return preferences;
    }

    /**
     * Prefix of the name of every per-account preference file.
     */
    public static final String PREFIX = "account_";

    /**
     * The default preference file that the screen edits; it is set in onCreate.
     */
    public SharedPreferences dp;

    /**
     * This account's own preference file; it is set in onCreate and written back in onPause.
     */
    public SharedPreferences p;
}

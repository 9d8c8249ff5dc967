/*
 * Lets the user edit one feed's settings on a preference screen backed by the default
 * SharedPreferences. onCreate loads the feed's FeedPrefs from the read DAO and writes them under
 * "f_" keys before the screen is built. onPause reads those keys back and stores them through the
 * write DAO.
 */
package ru.qualatix.myreader.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.mobilizers.Mobilizers;
import ru.qualatix.myreader.model.NewsView;

public final class FeedPreferences extends PreferenceActivity {
    
    public static final String FEED_ID = "feedId";
    public static final String FEED_NAME = "feedName";
    
    public SharedPreferences dp;
    /**
     * Kept from the intent so that onPause saves to the same feed.
     */
    private long feedId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.feedId = this.getIntent().getExtras().getLong(FEED_ID);
        final String feedName = this.getIntent().getExtras().getString(FEED_NAME);
        this.dp = PreferenceManager.getDefaultSharedPreferences(this);
        // The values are committed before super.onCreate and addPreferencesFromResource, so the
        // screen shows this feed rather than the last feed edited. Any exception is rethrown
        // unchecked. That includes a null result from getFeedPrefs, which fails on the first field
        // read.
        try {
            FeedPrefs prefs = ValraZo.getReadDao().getFeedPrefs(this.feedId);
            SharedPreferences.Editor editor = this.dp.edit();
            editor.putBoolean("f_custom_preferences", prefs.custom);
            editor.putString("f_view_to_open", prefs.view.name());
            editor.putBoolean("f_open_cached", prefs.openCached);
            editor.putBoolean("f_load_content_new", prefs.loadContent);
            editor.putBoolean("f_load_images", prefs.loadImages);
            editor.putBoolean("f_load_audio_podcasts", prefs.loadAudio);
            editor.putBoolean("f_load_video_podcasts", prefs.loadVideo);
            editor.putString("f_full_text_service", prefs.mobilizer.name());
            editor.commit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.feed_preferences);
        this.setTitle(this.getString(R.string.feed_preferences) + ": " + feedName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The view is passed on as its stored name. The fallbacks apply only if a key is absent,
        // because onCreate writes every key. An unknown full-text service name makes
        // Mobilizers.valueOf throw.
        ValraZo.getWriteDao().saveFeedPrefs(this.feedId,
                this.dp.getBoolean("f_custom_preferences", false),
                this.dp.getString("f_view_to_open", NewsView.RSS.name()),
                this.dp.getBoolean("f_open_cached", true),
                this.dp.getBoolean("f_load_content_new", false),
                this.dp.getBoolean("f_load_images", false),
                this.dp.getBoolean("f_load_audio_podcasts", false),
                this.dp.getBoolean("f_load_video_podcasts", false),
                Mobilizers.valueOf(this.dp.getString("f_full_text_service", Mobilizers.INSTAPAPER.name())));
    }

}

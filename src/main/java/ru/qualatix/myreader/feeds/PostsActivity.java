/*
 * Shows one post list and sends the reader to PostActivity when a post is opened. onCreate applies
 * the theme and orientation from settings, builds the layout and passes the intent extras to its
 * three fragments. It can also move the toolbar and insert an ad view. The static active flag, set
 * between onPostResume and onPause, decides whether onEmpty finishes at once or leaves it to
 * onResume through closeOnResume. A position returned by PostActivity is kept in newPos by
 * onActivityResult and applied to the list in onResume.
 */
package ru.qualatix.myreader.feeds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import ru.qualatix.common.RegistrationTools;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.errors.UncaughtExceptionHandler;
import ru.qualatix.myreader.global.Global;
import ru.qualatix.myreader.newimpl.StorageTools;
import ru.qualatix.myreader.newimpl.Theme;
import ru.qualatix.myreader.newimpl.posts.PostsFragment;
import ru.qualatix.myreader.newimpl.posts.PostsTitlebarFragment;
import ru.qualatix.myreader.newimpl.posts.PostsToolbarFragment;
import ru.qualatix.widgets.OnlineMode;

/**
 * Shows one post list. The toolbar, list and titlebar fragments are all set up from the launching
 * intent's extras. The activity closes on the "ru.qualatix.myreader.ClosePosts" broadcast, or when
 * the list reports it is empty.
 */
public final class PostsActivity extends FragmentActivity
    implements PostsFragment.PostListListener, PostsTitlebarFragment.PostsTitlebarFragmentListener
{
    /**
     * Static, so it is shared by every instance; true only from onPostResume until the next
     * onPause.
     */
    public static boolean isActive() { return active; } private static boolean active;

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set only after the resume has fully finished, so onEmpty treats the activity as visible
        // only from this point on.
        active = true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long startTime = System.currentTimeMillis();

        UncaughtExceptionHandler.checkException(this);

        //>>set theme
        Theme theme = ValraZo.getSettings().getTheme();
        // The theme has to be applied before super.onCreate and setContentView so that the
        // inflated views use it.
        setTheme(theme.themeResourceId);
        // Kept so that updateTheme can later tell whether the chosen theme has actually changed.
        currentTheme = theme.themeResourceId;
        //<<

        // Choose orientation; the setting value 5 leaves it unset
        final int orientation = 
            ValraZo.getSettings().getDisplayOrienation();
        if (orientation != 5) {
            setRequestedOrientation(orientation);
        }
        
        Bundle extras = getIntent().getExtras();
        // When this flag is false, an ad view is added below the list further down.
        boolean purchased = extras.getBoolean("pro");

        // Window features must be requested before any content is set, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.posts_list);
        
        // All three fragments come from the posts_list layout and are set up from the same extras
        // bundle.
        PostsToolbarFragment toolbarFragment =
                (PostsToolbarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_toolbar);
        toolbarFragment.initFromArgs(extras);

        posts = (PostsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_posts);
        posts.initFromArgs(extras);
        
        PostsTitlebarFragment titlebarFragment = 
                (PostsTitlebarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_titlebar);
        titlebarFragment.initFromArgs(extras);

        // Unregistered in onDestroy; registration happens before any early finish below, so the
        // two calls stay paired.
        registerReceiver(closeReceiver, new IntentFilter("ru.qualatix.myreader.ClosePosts"));

        // Removing the toolbar and adding it back puts it last in the container, after the list.
        if (ValraZo.getSettings().isRightHanded()) {
            LinearLayout container =
                    ((LinearLayout)findViewById(R.id.main_container));
            // Not every layout has main_container, so the list root is used when it is missing.
            if (container == null) {
                container = (LinearLayout)findViewById(R.id.main_list);
            }
            
            final View toolbar = findViewById(R.id.fragment_toolbar);
            container.removeView(toolbar);
            container.addView(toolbar);
        }
        
        if (!purchased) {
            ViewGroup mainListRoot = (ViewGroup) findViewById(R.id.main_list);
            int listIndex = mainListRoot.indexOfChild(findViewById(
            		R.id.fragment_posts));
            // The ad goes directly after the posts fragment; if the fragment sits at index 1, the
            // ad is inserted at index 2.
            RegistrationTools.addAdView(this, mainListRoot, listIndex + 1);
        }
        
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // UnmountedActivity is not launched again after the user has dismissed it, but this
            // activity still finishes.
            if (!UnmountedActivity.isClosed()) {
                startActivity(new Intent(this, UnmountedActivity.class));
            }
            finish();
        }
        else {
            Log.d("ValraZo", "PostsActivity#onCreate time=" + (System.currentTimeMillis() - startTime));
        }
    }

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    
    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        // Called with false each time the activity is destroyed, including after an early finish
        // in onCreate.
        StorageTools.saveTemporary(false);
        super.onDestroy();
    }
    
    /**
     * Request code that lets onActivityResult recognise a return from PostActivity.
     */
    private static final int POST_START = 1000;

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The superclass result is ignored and true is always returned, whichever item was chosen.
        super.onMenuItemSelected(featureId, item);
        switch ( item.getItemId() ) {
        case R.id.theme_light:
            ValraZo.getSettings().setTheme(Theme.LIGHT);
            // The new theme takes effect only through the restart that updateTheme performs.
            updateTheme();
            break;
            
        case R.id.theme_dark:
            ValraZo.getSettings().setTheme(Theme.DARK);
            updateTheme();
            break;
            
        case R.id.theme_light_min:
            ValraZo.getSettings().setTheme(Theme.LIGHT_MIN);
            updateTheme();
            break;
            
        case R.id.theme_dark_min:
            ValraZo.getSettings().setTheme(Theme.DARK_MIN);
            updateTheme();
            break;
            
        case R.id.theme_night_min:
            ValraZo.getSettings().setTheme(Theme.NIGHT_MIN);
            updateTheme();
            break;

        case R.id.mode_online:
            // Mode changes are only stored; the label is refreshed by onPrepareOptionsMenu the
            // next time the menu opens.
            ValraZo.getSettings().setMode(OnlineMode.ONLINE);
            break;

        case R.id.mode_wifi:
            ValraZo.getSettings().setMode(OnlineMode.WIFI);
            break;

        case R.id.mode_offline:
            ValraZo.getSettings().setMode(OnlineMode.OFFLINE);
            break;
        }
        return true;
    }
    
    private int currentTheme;
    /**
     * setTheme works only in onCreate, so a changed theme means finishing and relaunching with the
     * same intent. Returns true only in that case.
     */
    private boolean updateTheme() {
        boolean result = false;
        Theme theme = ValraZo.getSettings().getTheme();
        int newTheme = theme.themeResourceId;
        if (newTheme != currentTheme) {
            finish();
            startActivity(getIntent());
            result = true;
        }
        return result;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.posts_menu, menu);
        return res;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The first item inflated from posts_menu holds the mode, and its title is rebuilt from
        // the current setting, e.g. choose_mode + " " + choose_mode_wifi.
        MenuItem modeItem = menu.getItem(0);
        switch( ValraZo.getSettings().getMode() ) {
        case ONLINE:
            modeItem.setTitle(
                getString(R.string.choose_mode) + " "+
                        getString(R.string.choose_mode_online)
            );
            break;
        case WIFI:
            modeItem.setTitle(
                getString(R.string.choose_mode) + " "+
                        getString(R.string.choose_mode_wifi)
            );
            break;
        case OFFLINE:
            modeItem.setTitle(
                getString(R.string.choose_mode) + " "+
                        getString(R.string.choose_mode_offline)
            );
            break;
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set by onEmpty while the activity is not active, and acted on in the next onResume.
     */
    private boolean closeOnResume = false;
    
    private PostsFragment posts;
    
    @Override
    public void onPostClick(long accountId, long parentId,
    		PostListType type, int pos, Long postId) {
    	
        // Besides the clicked post, the current Global show and sort state is passed, so
        // PostActivity can page through the same list.
        Intent intent = new Intent(this, PostActivity.class);
        
        intent.putExtra("accountId", accountId);
        intent.putExtra("parentId", parentId);
        intent.putExtra("type", type);
        intent.putExtra("pos", pos);
        if(postId != null)
        	intent.putExtra("postId", postId);       

        intent.putExtra("showAll", Global.isShowAll());
        intent.putExtra("showType", Global.getType());
        intent.putExtra("sortDesc", Global.isSortDesc());
        
        // PostActivity is started for a result so that the list can scroll to the last post the
        // reader reached.
        startActivityForResult(intent, POST_START);
    }
    
    /**
     * A list position waiting to be applied in onResume, or null when there is none.
     */
    private Integer newPos;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == POST_START) {
            // If data is null, getIntExtra throws; the exception is caught here and only logged.
            try {
            // When "pos" is absent, the first visible position is used. The check below then
            // fails, so newPos stays unchanged.
            int end =
                    data.getIntExtra("pos",
                    posts.getList().getFirstVisiblePosition());
            
            // With rows 10 to 20 visible, end 25 or end 10 is stored, but end 15 is not. A row
            // already on screen needs no scroll, except the first one.
            if (posts.getList().getFirstVisiblePosition() >= end ||
                    posts.getList().getLastVisiblePosition() < end)
            {
                newPos = end;
            }
            } catch(Exception e) {
                Log.i("ValraZo", "can't set pos", e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish does not stop this method, so the block below still runs.
        if (closeOnResume) {
            finish();
        }

        if (newPos != null) {
            try {
                posts.getList().setSelection(newPos);
                // Cleared only after setSelection succeeds, so a failed attempt is tried again on
                // the next resume.
                newPos = null;
            } catch(Exception e) {
                Log.i("ValraZo", "can't set pos", e);
            }
        }
    }

    @Override
    public void onEmpty() {
        // Finishing is put off while the activity is paused or stopped, and onResume carries it
        // out later.
        if (isActive()) {
            finish();
        } else {
            closeOnResume = true;
        }
    }
}

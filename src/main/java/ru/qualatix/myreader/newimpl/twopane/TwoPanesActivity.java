/*
 * Hosts a feeds list, a posts list and a single-post view as three fragments in one activity,
 * switching between a FEEDS and a POSTS layout by hiding and showing them. Feed, category and tag
 * clicks go through showPosts, which records parentId and type and initializes both the posts list
 * and the post view. Post clicks switch to POSTS mode and load that position. setMode is where the
 * layout, ad placement and menu refresh change together. mode, parentId and type are kept across
 * recreation through the saved-state bundle, and the receivers registered in onCreate are
 * unregistered in onDestroy.
 */
package ru.qualatix.myreader.newimpl.twopane;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import ru.qualatix.common.styles.StyleHelper;
import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.about.AboutActivity;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.errors.UncaughtExceptionHandler;
import ru.qualatix.myreader.feeds.tasks.CopyStorageTask;
import ru.qualatix.myreader.global.Global;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.model.adapters.FeedItem;
import ru.qualatix.myreader.newimpl.MainActivity;
import ru.qualatix.myreader.newimpl.StorageTools;
import ru.qualatix.myreader.newimpl.Theme;
import ru.qualatix.myreader.newimpl.feeds.FeedsFragment;
import ru.qualatix.myreader.newimpl.post.PostFragment;
import ru.qualatix.myreader.newimpl.posts.PostsFragment;
import ru.qualatix.myreader.newimpl.posts.PostsTitlebarFragment;
import ru.qualatix.myreader.preferences.ReaderPreferences;
import ru.qualatix.myreader.progress.ProgressDialog;
import ru.qualatix.myreader.services.MarkAsReadTask;
import ru.qualatix.myreader.system.SyncService;
import ru.qualatix.myreader.text.processing.TextSettings;
import ru.qualatix.widgets.OnlineMode;

public class TwoPanesActivity extends MainActivity implements FeedsFragment.FeedListListener, PostsFragment.PostListListener, PostFragment.PostFragmentListener, PostsTitlebarFragment.PostsTitlebarFragmentListener
{
    /**
     * Receives the three sync broadcasts registered in onCreate and only schedules a menu rebuild,
     * so the refresh item can swap between its start and stop states.
     */
    private BroadcastReceiver syncReceiver;
    /**
     * Receives GlobalSettingsChanged and re-initializes the post view with the current list and
     * filter settings.
     */
    private BroadcastReceiver viewReceiver;

    private FeedsFragment feeds;
    private PostsFragment posts;
    private PostFragment post;

    /**
     * Identifies the list currently shown, together with parentId. showPosts updates both, and
     * onSaveInstanceState writes both so a recreated activity shows the same list.
     */
    private PostListType type = PostListType.CAT;
    private long parentId;

    private boolean flurryStarted = false;

    /**
     * Stays null until the first setMode call in onCreate. Because null differs from FEEDS, that
     * first call runs the FEEDS layout branch.
     */
    private PaneMode mode;

    private StyleHelper helper;
    /**
     * Theme resource applied in onCreate. updateTheme compares the stored setting against it to
     * decide whether a restart is needed.
     */
    private int currentTheme;

    /**
     * Set in onSaveInstanceState and cleared in onResume. onDestroy saves temporary storage only
     * while this is false, which happens when the activity is going away for good rather than
     * being recreated.
     */
    private boolean savingState;

    /**
     * Post position passed in the launch intent. -1 means no post was requested, so onCreate stays
     * in FEEDS mode.
     */
    private int pos = -1;

    /**
     * Static, so it is shared by every instance. It is true only between onResume and onPause of
     * whichever instance ran them last.
     */
    private static boolean active;
    
    /**
     * Set when onCreate restores saved state. The next showPosts passes it to the post view once
     * and then clears it, so later list changes initialize the post view as a fresh one.
     */
    boolean stateRestored = false;
    
    public static boolean isActive()
    {
        return active;
    }

    /**
     * Created first in onCreate. postInvalidateOptionsMenu posts to it, and setMode calls that
     * during onCreate, so the handler must exist before the first setMode.
     */
    private Handler handler;
    /**
     * Queued through the handler rather than run directly, so the menu is rebuilt on a later pass
     * of the main looper instead of inside the caller.
     */
    private Runnable invalidateMenu = new Runnable()
    {
        @Override
        public void run()
        {
            invalidateOptionsMenu();
        }
    };

    /**
     * Removes the sync-success notification of the current account. It runs on create and on every
     * resume, so the notification disappears once this screen is shown.
     */
    private void cancelNotification()
    {
        NotificationManager notificationManaget = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManaget.cancel(SyncService.getSyncSuccessNotificationId(account.id));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        active = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        cancelNotification();
        savingState = false;
        active = true;
    }

    @Override
    protected void onDestroy()
    {
        if (flurryStarted)
        {
            FlurryAgent.onEndSession(this);
        }
        unregisterReceiver(syncReceiver);
        unregisterReceiver(viewReceiver);
        if (!savingState)
        {
            StorageTools.saveTemporary(false);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The order below matters: the flag is set last, and a following onDestroy uses it to skip
        // saving temporary storage.
        Log.d("ValraZo", "TwoPanesActivity#onSaveInstanceState");
        super.onSaveInstanceState(outState);

        outState.putSerializable("mode", mode);
        outState.putLong("parentId", parentId);
        outState.putSerializable("type", type);
        savingState = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Theme and orientation are applied here, before setContentView, because the theme given
        // to setTheme affects the views inflated afterwards.
        super.onCreate(savedInstanceState);
        handler = new Handler();
        FlurryAgent.setReportLocation(false);
        Theme theme = ValraZo.getSettings().getTheme();
        setTheme(theme.themeResourceId);
        currentTheme = theme.themeResourceId;

        // 5 means the orientation is left to the system
        int orientation = ValraZo.getSettings().getDisplayOrienation();
        if (orientation != 5)
        {
            setRequestedOrientation(orientation);
        }

        UncaughtExceptionHandler.checkException(this);

        helper = new StyleHelper(getTheme());

        setContentView(R.layout.activity_two_panes);

        // A launch intent carrying pos names a list and a post to open. Its display flags
        // overwrite the global show-all, show-type and sort settings before any fragment is
        // initialized.
        if (getIntent().hasExtra("pos"))
        {
            Bundle b = getIntent().getExtras();
            parentId = b.getLong("parentId");
            type = PostListType.valueOf(b.getString("type"));
            pos = b.getInt("pos");
            
            Global.setShowAll(b.getBoolean("showAll"), this);
            Global.setType(ShowType.valueOf(b.getString("showType")), this);
            Global.setSortDesc(b.getBoolean("sortDesc"), this);
        }

        feeds = (FeedsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_left);
        posts = (PostsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_middle);
        post = (PostFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_right);
        // The mode is still null here, so this runs the FEEDS branch of setMode. That branch
        // pauses the post view, hides it, shows the lists and places the ad.
        setMode(PaneMode.FEEDS, true, false);

        syncReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                postInvalidateOptionsMenu();
            }
        };
        viewReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                postInvalidateOptionsMenu();
                Bundle b = new Bundle();
                b.putLong("accountId", account.id);
                b.putLong("parentId", parentId);
                b.putSerializable("type", type);
                b.putBoolean("showAll", Global.isShowAll());
                b.putBoolean("sortDesc", Global.isSortDesc());
                b.putSerializable("showType", Global.getType());
                // In POSTS mode with a post loaded, the current position and post id are added so
                // the post view reopens the same post under the new settings. In every other case
                // it is initialized from list-level arguments only.
                if (mode == PaneMode.POSTS && post.getPost() != null)
                {
                    b.putInt("pos", post.getPosition());
                    b.putLong("postId", post.getPostId());
                    post.initFromArgs(b, false);
                }
                else
                {
                    post.initFromArgs(b, false);
                }
            }
        };
        // The same receiver is registered once per sync action, so start, completion and error
        // each trigger a menu rebuild. onDestroy's single unregisterReceiver removes all three
        // registrations.
        registerReceiver(syncReceiver, new IntentFilter("ru.qualatix.myreader.SyncStart"));
        registerReceiver(syncReceiver, new IntentFilter("ru.qualatix.myreader.SyncComplete"));
        registerReceiver(syncReceiver, new IntentFilter("ru.qualatix.myreader.SyncError"));
        registerReceiver(viewReceiver, new IntentFilter("ru.qualatix.myreader.GlobalSettingsChanged"));
        if (pro)
        {
            FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PRO");
            flurryStarted = true;
        }
        else
        {
            FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
            flurryStarted = true;
        }

        // Passes account, label, show-all, show-type and the pro flag to the feeds fragment.
        Bundle b = toArguments();
        // In a fresh instance the feed selection starts at group 0 with no child; a restored one
        // keeps its own.
        if(savedInstanceState == null)
        {
            feeds.setSavedGroupId(0L);
            feeds.setSavedChildId(-1L);
        }
        feeds.initFromArgs(b);
        cancelNotification();
        
        // Runs while the mode is FEEDS, so the ad goes to the posts pane. A restored or
        // intent-given POSTS mode moves it again through setMode.
        initAd();

        // Restored values are applied after the intent extras, so after recreation the saved list
        // overrides the one in the launch intent.
        if (savedInstanceState != null)
        {
            setMode((PaneMode) savedInstanceState.get("mode"), true, false);
            parentId = savedInstanceState.getLong("parentId");
            type = (PostListType) savedInstanceState.get("type");
            
            stateRestored = true;
        }
        // Passes a null item, so the count check in showPosts is skipped and the lists always
        // initialize. updateTemp is false, so temporary storage is not saved during creation.
        showPosts(false, parentId, type, null);
        // Only an intent with pos reaches this. The post is loaded first and then the layout
        // switches, with no back-stack entry, so there is nothing for goToList to pop.
        if(pos != -1)
        {
            post.loadPost(pos, null);
            setMode(PaneMode.POSTS, true, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.tablet_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // In the pro build the purchase item is hidden in every mode.
        if(pro)
        {
            setVisible(menu.findItem(R.id.menu_buy), false);
        }
        MenuItem offline = menu.findItem(R.id.menu_offline);
        MenuItem copyText = menu.findItem(R.id.menu_copy_text);
        MenuItem shareText = menu.findItem(R.id.menu_share_text);
        MenuItem shareLink = menu.findItem(R.id.menu_share_link);
        MenuItem theme = menu.findItem(R.id.menu_theme);
        MenuItem fitImages = menu.findItem(R.id.menu_fit_images);
        MenuItem web = menu.findItem(R.id.menu_web_rss);
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        MenuItem filter = menu.findItem(R.id.menu_filter);
        MenuItem showing = menu.findItem(R.id.menu_showing);
        MenuItem sort = menu.findItem(R.id.menu_sort);
        MenuItem delete = menu.findItem(R.id.menu_clear);
        MenuItem accounts = menu.findItem(R.id.menu_accounts);
        MenuItem settings = menu.findItem(R.id.menu_settings);
        MenuItem feedback = menu.findItem(R.id.menu_feedback);
        MenuItem about = menu.findItem(R.id.menu_about);
        MenuItem reload = menu.findItem(R.id.menu_reload);

        // The icons come from theme attributes through the StyleHelper. If it is missing, the
        // items keep the icons from the menu resource and only visibility and titles change below.
        if (helper != null)
        {
            if (SyncService.isRunning(account.id))
            {
                refresh.setTitle(R.string.stop);
                refresh.setIcon(helper.getResourceId(R.attr.i_stop_sync, 0));
            }
            else
            {
                refresh.setTitle(R.string.sync);
                refresh.setIcon(helper.getResourceId(R.attr.i_start_sync, 0));
            }

            if(Global.isSortDesc())
            {
                sort.setIcon(helper.getResourceId(R.attr.i_time_desc, 0));
            }
            else
            {
                sort.setIcon(helper.getResourceId(R.attr.i_time_asc, 0));
            }

            // The filter icon marks the current show type in the same cycle that menu_filter steps
            // through: NORMAL, STARRED, SHARED.
            switch (Global.getType())
            {
                case NORMAL:
                    filter.setIcon(helper.getResourceId(R.attr.i_starred_shared, 0));
                    break;
                case STARRED:
                    filter.setIcon(helper.getResourceId(R.attr.i_sstarred_shared, 0));
                    break;
                case SHARED:
                    filter.setIcon(helper.getResourceId(R.attr.i_starred_sshared, 0));
                    break;
                default:
                    break;
                        
            }
            if(Global.isShowAll())
            {
                showing.setIcon(helper.getResourceId(R.attr.i_showing_all, 0));
            }
            else
            {
                showing.setIcon(helper.getResourceId(R.attr.i_showing_unread, 0));
            }
        }

        // FEEDS mode shows list-level items: clear, accounts, settings, sort, filter, theme and
        // the rest. POSTS mode hides those and shows the post-level items instead.
        if (mode == PaneMode.FEEDS)
        {
            setVisible(offline, false);
            setVisible(copyText, false);
            setVisible(shareText, false);
            setVisible(shareLink, false);
            setVisible(fitImages, false);
            setVisible(web, false);
            setVisible(reload, false);

            setVisible(delete, true);
            setVisible(accounts, true);
            setVisible(settings, true);
            setVisible(feedback, true);
            setVisible(about, true);
            setVisible(sort, true);
            setVisible(filter, true);
            setVisible(theme, true);
            setVisible(showing, true);
        }
        else
        {
            // The offline item title combines the choose-mode label with the name of the current
            // mode. For example, in WIFI mode it is choose_mode followed by a space and
            // choose_mode_wifi.
            OnlineMode mode = ValraZo.getSettings().getMode();
            switch (mode)
            {
                case ONLINE:
                    offline.setTitle(getString(R.string.choose_mode) + " " +  getString(R.string.choose_mode_online));
                    break;
                case WIFI:
                    offline.setTitle(getString(R.string.choose_mode) + " " +  getString(R.string.choose_mode_wifi));
                    break;
                case OFFLINE:
                    offline.setTitle(getString(R.string.choose_mode) + " " +  getString(R.string.choose_mode_offline));
                    break;
            }

            setVisible(delete, false);
            setVisible(accounts, false);
            setVisible(settings, false);
            setVisible(feedback, false);
            setVisible(about, false);
            setVisible(sort, false);
            setVisible(filter, false);
            setVisible(theme, false);
            setVisible(showing, false);

            if (ValraZo.getSettings().isFitImages())
            {
                fitImages.setTitle(R.string.fit_disable);
            }
            else
            {
                fitImages.setTitle(R.string.fit_enable);
            }

            setVisible(offline, true);
            setVisible(copyText, true);
            setVisible(shareText, true);
            setVisible(shareLink, true);
            setVisible(fitImages, true);
            setVisible(web, true);

            // The web item offers whichever view is not loaded: the RSS text when the mobilized
            // web page is showing, and the web page otherwise.
            if (post != null && post.isMobilizedLoaded())
            {
                web.setTitle(R.string.show_rss_1);
            }
            else
            {
                web.setTitle(R.string.show_web_1);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Any exception is ignored, including the one from a null item when findItem has no such id. A
     * menu without that item is left as it is.
     */
    private void setVisible(MenuItem item, boolean visible)
    {
        try
        {
            item.setVisible(visible);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // The superclass is always called first. The method returns its result unless a case below
        // sets handled to true, which only the theme, feedback, about and buy cases do.
        boolean handled = super.onMenuItemSelected(featureId, item);

        switch (item.getItemId())
        {
            case R.id.menu_clear:
                clearCache();
                break;
            case R.id.menu_accounts:
                selectAccount();
                break;
            case R.id.menu_settings:
            {
                Intent i = new Intent(this, ReaderPreferences.class);
                i.putExtra("pro", pro);

                // Request code 2 is the one that onActivityResult matches to reread settings after
                // the preferences screen closes.
                startActivityForResult(i, 2);
                break;
            }
            // Each theme choice saves the setting and then calls updateTheme, which restarts the
            // activity only if the resource differs from currentTheme.
            case R.id.theme_light:
                ValraZo.getSettings().setTheme(Theme.LIGHT);
                updateTheme();
                handled = true;
                break;
            case R.id.theme_dark:
                ValraZo.getSettings().setTheme(Theme.DARK);
                updateTheme();
                handled = true;
                break;
            case R.id.theme_light_min:
                ValraZo.getSettings().setTheme(Theme.LIGHT_MIN);
                updateTheme();
                handled = true;
                break;
            case R.id.theme_dark_min:
                ValraZo.getSettings().setTheme(Theme.DARK_MIN);
                updateTheme();
                handled = true;
                break;
            case R.id.theme_night_min:
                ValraZo.getSettings().setTheme(Theme.NIGHT_MIN);
                updateTheme();
                handled = true;
                break;
            case R.id.menu_feedback:
                Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://feedback.example"));
                startActivity(browserIntent);
                handled = true;
                break;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                handled = true;
                break;
            case R.id.menu_buy:
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://market.android.com/details?id=ru.qualatix.myreaderpro")));
                handled = true;
                break;
            case R.id.mode_online:
                ValraZo.getSettings().setMode(OnlineMode.ONLINE);
                break;
            case R.id.mode_wifi:
                ValraZo.getSettings().setMode(OnlineMode.WIFI);
                break;
            case R.id.mode_offline:
                ValraZo.getSettings().setMode(OnlineMode.OFFLINE);
                break;
            case R.id.menu_web_rss:
                // Toggles between the two views of the post, then schedules a menu rebuild so the
                // item title follows the new state.
                if (post.isMobilizedLoaded())
                {
                    post.loadRss();
                    postInvalidateOptionsMenu();
                }
                else
                {
                    post.loadWeb();
                    postInvalidateOptionsMenu();
                }
                break;
            case R.id.menu_share_text:
                post.sendText();
                break;
            case R.id.menu_reload:
                post.markFresh();
                break;
            case R.id.menu_copy_text:
                post.copyText();
                break;
            case R.id.menu_fit_images:
                // Flips the stored setting and copies the new value into TextSettings before the
                // post reloads, so the reload renders with it.
                ValraZo.getSettings().setFitImages(!ValraZo.getSettings().isFitImages());
                TextSettings.fitImages = ValraZo.getSettings().isFitImages();
                post.reload();
                break;
            case R.id.menu_refresh:
                // The same item stops a running sync for this account or starts one.
                // onPrepareOptionsMenu keeps its title and icon in step.
                if (SyncService.isRunning(account.id))
                {
                    SyncService.stopExecuting(account.id, this);
                }
                else
                {
                    SyncService.startSync(account.id, this);
                }
                break;
            case R.id.menu_mark:
            {
                // When the ask-to-mark setting is on, marking happens only after the positive
                // button of the confirmation dialog. Otherwise it happens at once.
                if (ValraZo.getSettings().isAskToMark())
                {
                    new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.menu_mark_read)
                        .setMessage(R.string.menu_mark_read_confirm)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                markAllAsRead();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                }
                else
                {
                    markAllAsRead();
                }
            }
            break;
            case R.id.menu_share_link:
                post.sendLink();
                break;
            case R.id.menu_showing:
                Global.setShowAll(!Global.isShowAll(), this);
                break;
            case R.id.menu_filter:
                // Steps the show type in a fixed cycle: NORMAL to STARRED, STARRED to SHARED,
                // SHARED back to NORMAL.
                switch (Global.getType())
                {
                    case NORMAL:
                        Global.setType(ShowType.STARRED, this);
                        break;
                    case STARRED:
                        Global.setType(ShowType.SHARED, this);
                        break;
                    case SHARED:
                        Global.setType(ShowType.NORMAL, this);
                        break;
                }
                break;
            case R.id.menu_sort:
                Global.setSortDesc(!Global.isSortDesc(), this);
                break;
        }
        return handled;
    }

    /**
     * Passes null for both bounds, together with the ClosePosts action, to markAsRead.
     */
    private void markAllAsRead()
    {
        markAsRead(null, null, "ru.qualatix.myreader.ClosePosts");
    }

    private void markAsRead(Long from, Long to, String send)
    {
        // Uses the current account, the list in parentId and type, and the global show type. The
        // task is then run through the progress dialog helper.
        MarkAsReadTask task = new MarkAsReadTask(account.id, parentId, type, Global.getType(), from, to, send);
        ProgressDialog.showProgressDialog(this, task);
    }

    /**
     * Restarts by finishing and starting the same intent, so a launch intent with pos reopens the
     * same post. Returns true only when a restart was triggered.
     */
    private boolean updateTheme()
    {
        boolean result = false;
        Theme theme = ValraZo.getSettings().getTheme();
        int newTheme = theme.themeResourceId;
        if (newTheme != currentTheme)
        {
            result = true;
            finish();
            startActivity(getIntent());
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 2:
            {
                // If reRead reports a change, the storage copy task runs under a progress dialog
                // and the activity stays. Otherwise the activity restarts from its intent to pick
                // up the new settings.
                boolean changed = ValraZo.getSettings().reRead();
                if (changed)
                {
                    ProgressDialog.showProgressDialog(this, new CopyStorageTask(ValraZo.getSettings().isSaveDataToSD()));
                }
                else
                {
                    finish();
                    startActivity(getIntent());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets parentId and type even when nothing is loaded. Both fragments are initialized only when
     * there is no item or the item's post count is not zero, so clicking a feed with zero posts
     * leaves the panes unchanged.
     */
    private void showPosts(boolean updateTemp, long parentId, PostListType type, FeedItem item)
    {
        if (updateTemp)
        {
            StorageTools.saveTemporary(false);
        }
        Bundle b = new Bundle();
        b.putString("type", type.name());
        b.putLong("accountId", account.id);
        b.putLong("parentId", parentId);

        this.parentId = parentId;
        this.type = type;
        
        if(item == null || feeds.getPostNumber(item) != 0)
        {
            // A count of exactly 1 sets onePost in the list arguments. For example, a feed with
            // one post gets onePost=true, and one with five posts gets no flag.
            if(item != null && feeds.getPostNumber(item) == 1)
            {
                b.putBoolean("onePost", true);
            }
            Bundle a = new Bundle();
            a.putLong("accountId", account.id);
            a.putLong("parentId", parentId);
            a.putSerializable("type", type);
            a.putBoolean("showAll", Global.isShowAll());
            a.putBoolean("sortDesc", Global.isSortDesc());
            a.putSerializable("showType", Global.getType());
            // The post view always starts at position 0 of the new list, using the current global
            // filter and sort.
            a.putInt("pos", 0);
            // The restore flag is used once here and then cleared, so only the first list after
            // recreation is treated as restored.
            post.initFromArgs(a, stateRestored);
            stateRestored = false;        
            posts.initFromArgs(b);
        }
    }

    private Bundle toArguments()
    {
        Bundle b = new Bundle();
        b.putBoolean("showAll", Global.isShowAll());
        b.putLong("accountId", account.id);
        b.putString("accountLabel", account.label);
        b.putString("showType", Global.getType().name());
        b.putBoolean("pro", pro);
        return b;
    }

    /**
     * Saves temporary storage and then shows the feed's posts as a FEED list.
     */
    @Override
    public void onFeedClick(long id, FeedItem item)
    {
        showPosts(true, id, PostListType.FEED, item);
    }

    /**
     * Saves temporary storage and then shows the category's posts as a CAT list.
     */
    @Override
    public void onCatClick(long id, FeedItem item)
    {
        showPosts(true, id, PostListType.CAT, item);
    }

    /**
     * Saves temporary storage and then shows the tag's posts with the CAT list type.
     */
    @Override
    public void onTagClick(long id, FeedItem item)
    {
        showPosts(true, id, PostListType.CAT, item);
    }
    
    /**
     * Shows an ad only in non-pro builds after the analytics session has started. It goes to the
     * pane that stays visible in the current mode, the post view in POSTS and the posts list
     * otherwise, and is removed from the other pane.
     */
    private void initAd()
    {
        if(flurryStarted && !pro)
        {
            if(mode == PaneMode.POSTS)
            {
                post.addTabletAd();
                posts.removeTabletAd();
            }
            else
            {
                posts.addTabletAd();
                post.removeTabletAd();
            }
        }
    }

    /**
     * Switches the layout only when changeLayout is true and the mode really changes. In both
     * cases the mode field is updated and a menu rebuild is scheduled. addToBack makes the switch
     * reversible by the Back key.
     */
    public void setMode(PaneMode mode, boolean changeLayout, boolean addToBack)
    {
        // Only change the layout if requested.
        if (changeLayout)
        {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();
            // In landscape both lists are hidden so the post fills the screen. In portrait only
            // the feeds list is hidden, so the posts list remains next to the post.
            if (mode == PaneMode.POSTS && this.mode != PaneMode.POSTS)
            {
                if(post != null)
                {
                    post.onPostResume();
                }
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) //landscape mode
                {
                    t.hide(feeds);
                    t.hide(posts);
                    t.show(post);
                }
                else
                {
                    t.hide(feeds);
                    t.show(post);
                }
                if (addToBack)
                {
                    t.addToBackStack(null);
                }
                t.commit();
                this.mode = mode;
                initAd();
            }
            else if (this.mode != PaneMode.FEEDS && mode == PaneMode.FEEDS)
            {
                post.onPostPause();
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) //landscape mode
                {
                    t.hide(post);
                    t.show(posts);
                    t.show(feeds);
                }
                else
                {
                    t.hide(post);
                    t.show(feeds);
                }
                if (addToBack)
                {
                    t.addToBackStack(null);
                }
                t.commit();
                this.mode = mode;
                initAd();
            }
        }
        // With changeLayout false, or when the requested mode equals the current one, only the
        // field changes and no transaction is made.
        this.mode = mode;
        postInvalidateOptionsMenu();
    }

    @Override
    public void onPostClick(long accountId, long parentId, PostListType type, int position, Long id)
    {
        // The switch is added to the back stack, so Back or goToList can pop the transaction and
        // restore the list layout.
        setMode(PaneMode.POSTS, true, true);
        post.loadPost(position, null);
    }

    @Override
    public void onBackPressed()
    {
        // The superclass pops the back stack or finishes. The mode is then forced back to FEEDS,
        // and an update-stats broadcast for the account follows.
        super.onBackPressed();
        setMode(PaneMode.FEEDS, true, false);
        sendBroadcast(Intents.updateStats(account.id));
    }

    @Override
    public void goToList()
    {
        if (mode == PaneMode.POSTS)
        {
            // The pop undoes the layout change; with no entry to pop (widget launch or restore)
            // setMode changes the layout itself.
            getSupportFragmentManager().popBackStack();
            setMode(PaneMode.FEEDS, getSupportFragmentManager().getBackStackEntryCount() == 0, false);
            sendBroadcast(Intents.updateStats(account.id));
        }
    }

    @Override
    public void onPostSwitched(int pos)
    {
        // Keeps the list highlight in step with the post view. The list scrolls only when pos lies
        // outside the range after the first visible row, up to the last. For example, with rows 3
        // to 10 visible, pos 5 keeps the scroll position, while pos 12, or pos 3 itself, calls
        // setSelection.
        posts.getList().setItemChecked(pos, true);
        if (!(posts.getList().getFirstVisiblePosition() < pos && posts.getList().getLastVisiblePosition() >= pos))
        {
            posts.getList().setSelection(pos);
        }
        postInvalidateOptionsMenu();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me)
    {
        // Every touch is passed to the post view first, whatever pane it lands in. Normal dispatch
        // then runs, and its result is returned.
        post.dispatchTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    /**
     * An empty post list leads back to the list layout by the same route as goToList.
     */
    @Override
    public void onEmpty()
    {
        goToList();
    }

    public void postInvalidateOptionsMenu()
    {
        Log.d("ValraZo/TwoPanesActivity", "invalidateMenu");
        // Several calls before the looper runs each post their own rebuild. Since the runnable
        // only invalidates, repeated runs just rebuild the same menu.
        handler.post(invalidateMenu);
    }
}

/*
 * Opens PostActivity at a position in the newest-first list of the account's posts and acts as a
 * user would. It presses buttons and volume keys, drags, and uses menus, dialogs and context
 * menus. It then checks the post on screen, the intents started and the status columns in the post
 * table. The tests here show position n holding post _id n + 1: 0 is 1, 1 is 2, 4 is 5, 5 is 6.
 * The static helpers are shared with ArticleViewTest. open waits until the fragment has loaded the
 * post at that position, setting writes a preference and makes the settings re-read it, and
 * waitForStatus polls because status changes reach the database asynchronously.
 */
package ru.qualatix.myreader.feeds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.taptwo.android.widget.ViewFlow;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.content.SocketFileDescriptors;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.newimpl.post.PostBrowser;
import ru.qualatix.myreader.newimpl.post.PostFragment;
import ru.qualatix.widgets.InternalBrowser;
import ru.qualatix.widgets.OnlineMode;
import ru.qualatix.widgets.SimpleProgressBar;

/**
 * Reading posts on the phone: PostActivity with its PostFragment, on posts synced from the stub
 * server (newest first: Third post, Second post, First post of Sample Blog, then the three of
 * Sample News).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocketFileDescriptors.class)
public class PostActivityTest {
    /**
     * setUp resets the database, builds data and syncs account. tearDown stops data.
     */
    private SyncedData data;
    private long account;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        data = new SyncedData();
        account = data.syncedAccount();
    }

    @After
    public void tearDown() {
        data.stop();
    }

    @Test
    public void openPostFromListShowsItAtThatPositionMarkedRead() throws Exception {
        // The list type goes in as its name string here, where postIntent puts the enum itself.
        Intent posts = new Intent(RuntimeEnvironment.getApplication(), PostsActivity.class)
                .putExtra("accountId", account).putExtra("parentId", 0L).putExtra("type", PostListType.CAT.name());
        final PostsActivity list = Robolectric.buildActivity(PostsActivity.class, posts).setup().get();
        final ListView rows = (ListView) list.findViewById(android.R.id.list);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until all six posts are in the list, so the click at position 1 lands on a
                // loaded row.
                return rows.getCount() == 6;
            }
        });
        // The view passed is null; the list's click handling is given only the position and the
        // row id.
        rows.performItemClick(null, 1, rows.getItemIdAtPosition(1));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), next.getComponent().getClassName());

        PostActivity screen = show(next, 1);
        View title = browser(screen).getEmbeddedTitleBar();
        assertEquals("Second post", text(title, R.id.post_name));
        assertEquals("Sample Blog", text(title, R.id.feed_name));
        // The date is formatted as the screen formats it for the post's timestamp. Only the start
        // and the author at the end are compared, since other text lies between them.
        String date = DateFormat.getLongDateFormat(screen).format(new Date(1704445200000L));
        assertTrue(text(title, R.id.time_author), text(title, R.id.time_author).startsWith(date)
                && text(title, R.id.time_author).endsWith("Boris"));
        // Position 1 is shown one-based, out of six posts.
        assertEquals("2/6", text(title, R.id.position));
        assertEquals(2, fragment(screen).getPostId());
        // Opening post 2 marks it read, while post 1 above it stays unread.
        waitForStatus(2, "status", 1);
        assertEquals(0, status(1, "status"));
    }

    @Test
    public void buttonsAndVolumeKeysMoveBetweenPosts() throws Exception {
        PostActivity screen = open(account, 1);
        // Next moves to position 2 and marks post 3 read.
        screen.findViewById(R.id.btn_next).performClick();
        waitForPosition(screen, 2);
        waitForStatus(3, "status", 1);
        screen.findViewById(R.id.btn_prev).performClick();
        waitForPosition(screen, 1);

        // Volume down is sent as a down and an up. Waiting for position 2 shows the pair moves by
        // a single post. Volume up below is sent as a down alone, and that is enough to move back.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        waitForPosition(screen, 2);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        waitForPosition(screen, 1);
    }

    @Test
    public void volumeKeysScrollByThePageHeightOfEachPress() throws Exception {
        // With volume_scroll on and scroll_value "-1", the volume keys scroll the page instead of
        // changing the post.
        setting("volume_scroll", true);
        setting("scroll_value", "-1");
        PostActivity screen = open(account, 1);
        WebView wv = browser(screen).wv;
        // The page 800 px tall, then resized to half (under Robolectric a WebView keeps no frame
        // from layout, so its bottom is set).
        wv.setBottom(wv.getTop() + 800);
        // The page starts scrolled to y 5000 so that scrolling up stays in range.
        wv.scrollTo(0, 5000);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The first press scrolls up by the 800 px height: 5000 - 800 = 4200. After the resize it
        // scrolls by 400: 4200 - 400 = 3800. The step is the height at the moment of each press.
        assertEquals(4200, wv.getScrollY());
        wv.setBottom(wv.getTop() + 400);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(3800, wv.getScrollY());
    }

    @Test
    public void dragPagesAndSwipesRunTheirActions() throws Exception {
        PostActivity screen = open(account, 1);
        View swipe = screen.findViewById(R.id.swipe);
        // A leftward drag with paging on moves to the next post.
        drag(swipe, -1, 0);
        waitForPosition(screen, 2);

        // Without paging, a sideways swipe runs its action; it needs the post at that edge.
        setting("scrolling_enabled", false);
        setting("swipe_up_action", "like");
        screen = open(account, 1);
        swipe = screen.findViewById(R.id.swipe);
        // An upward drag runs swipe_up_action, "like", which sets liked_status on post 2.
        drag(swipe, 0, -1);
        waitForStatus(2, "liked_status", 1);
        // The page is scrolled to x 50 first. From there a leftward drag still moves on to
        // position 2, but the rightward drag below leaves the screen at 2.
        browser(screen).wv.scrollTo(50, 0);
        drag(swipe, -1, 0);
        waitForPosition(screen, 2);
        browser(screen).wv.scrollTo(50, 0);
        drag(swipe, 1, 0);
        // Lets any queued move run before the position is checked, so a late move would show up as
        // a failure.
        ShadowLooper.idleMainLooper();
        assertEquals(2, fragment(screen).getPosition());
    }

    @Test
    public void nextOnLastPostGoesBackToListWhichCountsItRead() throws Exception {
        // The controller is kept so the screen can be taken through pause, stop and destroy below.
        ActivityController<PostActivity> controller = Robolectric.buildActivity(PostActivity.class, postIntent(account, 5)).setup();
        PostActivity screen = controller.get();
        waitForPosition(screen, 5);
        waitForStatus(6, "status", 1);
        // Position 5 is the last post. With last_post left at its stored value, Next finishes the
        // screen.
        screen.findViewById(R.id.btn_next).performClick();
        assertTrue(screen.isFinishing());
        // The screen is taken to destroyed before the wait. The wait then polls until Sample
        // News's stored unread count has dropped to 2, now that post 6 is read.
        controller.pause().stop().destroy();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestData.longForQuery("select unread_posts from feed where title = ?", "Sample News") == 2;
            }
        });

        // With last_post false, Next on the last post keeps the screen open at position 5.
        setting("last_post", false);
        screen = open(account, 5);
        screen.findViewById(R.id.btn_next).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(5, fragment(screen).getPosition());
    }

    @Test
    public void buttonsExtendedMenuAndTitleBarToggleStatuses() throws Exception {
        PostActivity screen = open(account, 0);
        waitForStatus(1, "status", 1);
        final ImageButton star = (ImageButton) screen.findViewById(R.id.btn_tool_star);
        // The toolbar star sets starred_status and changes the button's drawable. The title bar
        // star clears the same column again.
        star.performClick();
        waitForStatus(1, "starred_status", 1);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.status_starred_s;
            }
        });
        browser(screen).getEmbeddedTitleBar().findViewById(R.id.star).performClick();
        waitForStatus(1, "starred_status", 0);

        // The read button sets status back to 0, so it toggles read and does not only mark.
        screen.findViewById(R.id.btn_tool_read).performClick();
        waitForStatus(1, "status", 0);
        screen.findViewById(R.id.btn_tool_share).performClick();
        waitForStatus(1, "shared_status", 1);

        screen.openOptionsMenu();
        ExtendedMenu menu = extendedMenu(screen);
        // In the extended menu, child 1 likes the post and child 0 marks it read again.
        menu.getChildAt(1).performClick();
        waitForStatus(1, "liked_status", 1);
        menu.getChildAt(0).performClick();
        waitForStatus(1, "status", 1);
    }

    @Test
    public void everyButtonShowsAWordUnderIt() throws Exception {
        PostActivity screen = open(account, 1);
        // The title bar star carries a word under it too, not only the toolbar buttons.
        assertEquals("Star", word(browser(screen).getEmbeddedTitleBar().findViewById(R.id.star)));
        int[] buttons = {R.id.btn_prev, R.id.btn_next, R.id.btn_tool_read, R.id.btn_tool_star,
                R.id.btn_tool_like, R.id.btn_tool_share, R.id.btn_share};
        // words[i] is the word under buttons[i].
        String[] words = {"Prev", "Next", "Unread", "Star", "Like", "Share", "Send"};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(words[i], word(screen.findViewById(buttons[i])));
        }
    }

    @Test
    public void shareCopyAndOpenInBrowser() throws Exception {
        PostActivity screen = open(account, 1);
        // Position 1 is "Second post". Its link is this page on data.server.
        String link = data.server.getBaseUrl() + "/files/pages/blog-2.html";
        screen.findViewById(R.id.btn_share).performClick();
        // Sharing starts a chooser; chosen checks it and returns the wrapped SEND intent.
        Intent send = chosen(screen);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Second post " + link, send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.menu_share_text);
        send = chosen(screen);
        assertEquals("text/html", send.getType());
        assertEquals("Second post", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Read as a CharSequence extra because the shared text is HTML.
        String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith(link) && text.contains("A summary with a link back."));

        shadowOf(screen).clickMenuItem(R.id.menu_copy_text);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getText().toString(), clipboard.getText().toString().contains("A summary with a <a href="));

        // With link_open_browser set, tapping the title starts an ACTION_VIEW on the post's link
        // and does not load the link in the WebView.
        setting("link_open_browser", true);
        browser(screen).getEmbeddedTitleBar().findViewById(R.id.post_name).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());

        // The context menu of the page (no link or image under the finger): send the post's link.
        clickContextItem(browser(screen), "Send link");
        send = chosen(screen);
        assertEquals("Second post " + link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void modeMenuSetsOnlineWifiOrOfflineAndOfflineAsksBeforeOutsidePage() throws Exception {
        PostActivity screen = open(account, 1);
        PostBrowser b = browser(screen);
        String rss = shadowOf(b.wv).getLastLoadedUrl();
        shadowOf(screen).clickMenuItem(R.id.menu_offline);
        clickDialogItem("Wi-Fi only");
        assertEquals(OnlineMode.WIFI, ValraZo.getSettings().getMode());
        // Robolectric's network is a mobile one.
        assertEquals(WebSettings.LOAD_CACHE_ONLY, b.wv.getSettings().getCacheMode());
        shadowOf(screen).clickMenuItem(R.id.menu_offline);
        clickDialogItem("Online");
        // Going Online puts the WebView back to normal cache use.
        assertEquals(WebSettings.LOAD_NORMAL, b.wv.getSettings().getCacheMode());
        shadowOf(screen).clickMenuItem(R.id.menu_offline);
        clickDialogItem("Offline");
        assertEquals(OnlineMode.OFFLINE, ValraZo.getSettings().getMode());
        assertEquals(WebSettings.LOAD_CACHE_ONLY, b.wv.getSettings().getCacheMode());

        View title = b.getEmbeddedTitleBar().findViewById(R.id.post_name);
        title.performClick();
        // Cancelling the offline question leaves the RSS page loaded. Confirming it below switches
        // to online and loads the post's page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(rss, shadowOf(b.wv).getLastLoadedUrl());
        title.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(OnlineMode.ONLINE, ValraZo.getSettings().getMode());
        assertEquals(data.server.getBaseUrl() + "/files/pages/blog-2.html", shadowOf(b.wv).getLastLoadedUrl());
    }

    @Test
    public void fitImagesReloadAndBrowserBackForward() throws Exception {
        // Post 5, at position 4, is given images_loaded 3. Reload later brings the column back to
        // 0.
        TestData.db().execSQL("update post set images_loaded = ? where _id = ?", new Object[]{3, 5});
        PostActivity screen = open(account, 4);
        PostBrowser b = browser(screen);
        String url = shadowOf(b.wv).getLastLoadedUrl();
        // Fit images is on at first, so the page carries max-width CSS. The menu item turns the
        // setting off and reloads the WebView exactly once.
        assertTrue(read(screen, url).contains("max-width"));
        shadowOf(screen).clickMenuItem(R.id.menu_fit_images);
        assertFalse(ValraZo.getSettings().isFitImages());
        assertEquals(1, shadowOf(b.wv).getReloadInvocations());
        String page = read(screen, url);
        assertTrue(page, page.contains("<img") && !page.contains("max-width"));

        shadowOf(screen).clickMenuItem(R.id.menu_reload);
        // Reload resets images_loaded of post 5 to 0.
        waitForStatus(5, "images_loaded", 0);

        // The WebView after following a link in the page.
        String link = data.server.getBaseUrl() + "/files/pages/blog-1.html";
        // Pushes two history entries and reports the visit, so the screen knows back and forward
        // are possible. Each menu item then has to call the WebView once.
        shadowOf(b.wv).pushEntryToHistory(url);
        shadowOf(b.wv).pushEntryToHistory(link);
        shadowOf(b.wv).getWebViewClient().doUpdateVisitedHistory(b.wv, link, false);
        shadowOf(screen).clickMenuItem(R.id.menu_back);
        shadowOf(screen).clickMenuItem(R.id.menu_forward);
        assertEquals(1, shadowOf(b.wv).getGoBackInvocations());
        assertEquals(1, shadowOf(b.wv).getGoForwardInvocations());
    }

    @Test
    public void playEnclosureAndSaveImage() throws Exception {
        // Position 3 is the post with an audio enclosure, so the title bar shows its Play button.
        PostActivity screen = open(account, 3);
        TextView play = (TextView) browser(screen).getEmbeddedTitleBar().findViewById(R.id.play);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(data.server.getBaseUrl() + "/files/audio/tone.mp3", player.getDataString());
        assertEquals("audio/*", player.getType());

        // The picture of "A red square" saved with the post, as a sync with images leaves it.
        TestData.db().execSQL("update post set images_loaded = ? where _id = ?", new Object[]{3, 5});
        screen = open(account, 4);
        PostBrowser b = browser(screen);
        String page = read(screen, shadowOf(b.wv).getLastLoadedUrl());
        // Picks out the first image address served by the app's file provider.
        Matcher src = Pattern.compile("src=\"(content://ru.qualatix.file/[^\"]*)\"").matcher(page);
        assertTrue(page, src.find());
        String image = src.group(1);
        // The sample PNG is copied to the path the content URI names. The provider then serves
        // exactly those bytes.
        byte[] png = Files.readAllBytes(new File(data.folder, "images/square.png").toPath());
        File saved = new File(Uri.parse(image).getPath());
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), png);
        assertArrayEquals(png, read(screen, image).getBytes("ISO-8859-1"));

        // An image hit-test result makes the context menu offer Save image for that address.
        shadowOf(b.wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        clickContextItem(b, "Save image");
        final File download = new File(Environment.getExternalStorageDirectory(), "download/" + saved.getName());
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The save runs asynchronously. The wait lasts until the download reaches 79
                // bytes, and all its bytes are then compared with the PNG.
                return download.length() == 79;
            }
        });
        assertArrayEquals(png, Files.readAllBytes(download.toPath()));

        // An inline picture has no address the URL class takes: the save reports an error.
        shadowOf(b.wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,iVBORw0KGgo="));
        clickContextItem(b, "Save image");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("An error occurred: "));
    }

    @Test
    public void browserGivenNoProgressBarShowsItsOwn() throws Exception {
        // Given no progress bar, the browser adds its own bar as child 0 and shows it once
        // progress is reported.
        InternalBrowser b = new InternalBrowser(open(account, 0), (SimpleProgressBar) null);
        shadowOf(b.wv).getWebChromeClient().onProgressChanged(b.wv, 50);
        assertTrue(b.getChildAt(0) instanceof SimpleProgressBar && b.getChildAt(0).getVisibility() == View.VISIBLE);
    }

    // ------------------------------------------------------------------ helpers

    static Intent postIntent(long account, int pos) {
        // showAll, NORMAL and sortDesc give every post of the account, newest first, and all the
        // tests' positions rely on that order.
        return new Intent(RuntimeEnvironment.getApplication(), PostActivity.class)
                .putExtra("accountId", account).putExtra("parentId", 0L).putExtra("type", PostListType.CAT)
                .putExtra("pos", pos).putExtra("showAll", true).putExtra("showType", ShowType.NORMAL)
                .putExtra("sortDesc", true);
    }

    /** PostActivity on the list of all the account's posts, opened at pos. */
    static PostActivity open(long account, int pos) throws Exception {
        return show(postIntent(account, pos), pos);
    }

    static PostActivity show(Intent intent, final int pos) throws Exception {
        final PostActivity screen = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        waitForPosition(screen, pos);
        return screen;
    }

    static void waitForPosition(final PostActivity screen, final int pos) throws Exception {
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                PostFragment f = fragment(screen);
                // The position alone is not enough, because the post loads asynchronously. The
                // wait also requires the fragment's loaded post to match its post id.
                return f.getPosition() == pos && f.getPost() != null && f.getPost().id == f.getPostId();
            }
        });
    }

    static PostFragment fragment(PostActivity screen) {
        return (PostFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_post);
    }

    static PostBrowser browser(PostActivity screen) {
        // The ViewFlow's selected view is the PostBrowser of the post on screen.
        return (PostBrowser) ((ViewFlow) screen.findViewById(R.id.view_flow)).getSelectedView();
    }

    /** The word under a button: the text after it in its cell, which must be on screen. */
    static String word(View button) {
        // The word is the second child of the button's parent cell.
        View word = ((ViewGroup) button.getParent()).getChildAt(1);
        // Fails if the word is hidden or has no size, not only if the text is wrong.
        assertTrue(word instanceof TextView && word.isShown() && word.getWidth() > 0 && word.getHeight() > 0);
        return ((TextView) word).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void setting(String key, Object value) {
        SharedPreferences.Editor e = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Booleans are stored as booleans and every other value as a String. A value of another
        // type fails at the cast.
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else {
            e.putString(key, (String) value);
        }
        // commit writes synchronously, so reRead afterwards makes ValraZo's settings see the new
        // value.
        e.commit();
        ValraZo.getSettings().reRead();
    }

    static int status(long postId, String column) {
        // The column name goes into the SQL text; only the post id is a bound argument.
        Cursor c = TestData.db().rawQuery("select " + column + " from post where _id = ?",
                new String[]{String.valueOf(postId)});
        try {
            // The result of moveToFirst is not checked; for an unknown post id, getInt throws.
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    static void waitForStatus(final long postId, final String column, final int value) throws Exception {
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Tests call this after actions whose status write lands later, so a single read
                // could come too early.
                return status(postId, column) == value;
            }
        });
    }

    /** A one-finger drag across two thirds of the view, in direction (dx, dy). */
    static void drag(View v, int dx, int dy) {
        // The drag starts a third of the way off centre on the side opposite to its direction. For
        // a width of 480 and dx = -1: x = 240 + 160 = 400, and the drag travels w = 320 left to x
        // = 80.
        float x = v.getWidth() / 2f - dx * v.getWidth() / 3f;
        float y = v.getHeight() / 2f - dy * v.getHeight() / 3f;
        float w = v.getWidth() * 2 / 3f;
        float h = v.getHeight() * 2 / 3f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Eight moves 10 ms apart, with the up at t + 90, so the gesture has a time and speed to
        // go with its distance.
        for (int i = 1; i <= 8; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * w * i / 8, y + dy * h * i / 8, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x + dx * w, y + dy * h, 0));
    }

    /** The intent inside the chooser the screen started last. */
    static Intent chosen(PostActivity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent the user would pick from sits in the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Long-presses v and picks the context menu item with that title. */
    static void clickContextItem(View v, String title) {
        // The long press is what opens the context menu, which shows as a list dialog.
        v.performLongClick();
        clickDialogItem(title);
    }

    /** Picks the item with that title in the list dialog shown last. */
    static void clickDialogItem(String title) {
        // Idling first lets the dialog from the click before appear. After the item click, idling
        // again runs what the click posted.
        ShadowLooper.idleMainLooper();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no item carries the title.
        throw new AssertionError("no item " + title);
    }

    /**
     * The content at uri, read through the app's content providers, as ISO-8859-1 text. The stream
     * is left open: closing a descriptor under Robolectric on Java 17 needs java.io opened to
     * reflection.
     */
    static String read(PostActivity screen, String uri) throws Exception {
        // ISO-8859-1 turns each byte into one char and back, so binary content such as a PNG comes
        // back byte for byte.
        return new String(screen.getContentResolver().openInputStream(Uri.parse(uri)).readAllBytes(), "ISO-8859-1");
    }

    /** The ExtendedMenu PostActivity shows above its open options menu. */
    static ExtendedMenu extendedMenu(PostActivity screen) {
        // ExtendedMenu is added to the window manager, not to the activity's views, so it is
        // looked for among the views the shadow window manager holds.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews()) {
            if (v instanceof ExtendedMenu) {
                return (ExtendedMenu) v;
            }
        }
        throw new AssertionError("no ExtendedMenu shown");
    }
}

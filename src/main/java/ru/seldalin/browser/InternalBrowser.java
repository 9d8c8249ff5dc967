/*
 * Wraps a web view in a vertical LinearLayout with an optional thin progress bar above it, and
 * adds reading features on top: page turning and scrolling by taps near the edges, volume-key
 * scrolling, long-press context menus for links, images and the whole page, and saving and
 * restoring the scroll position. Touches pass through WView.onTouchEvent, which records whether
 * and where a short tap landed. Page script then calls the Helper bridge's onClick, which posts
 * checkTap to decide whether the tap belongs to a link or becomes prev, next or a scroll.
 * Context-menu actions read the hit-test result stored in lastSelect when the menu was built, so
 * onCreateContextMenu runs before onMenuItemClick. Platform methods missing on some API levels are
 * reached through reflection with fallbacks.
 */
package ru.seldalin.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import ru.seldalin.UiTools;
import ru.seldalin.WiFiTools;
import ru.seldalin.progress.ProgressDialog;
import ru.seldalin.viewflow.SavingStateWidget;
import ru.seldalin.viewflow.ScrollableWidget;
import ru.qualatix.myreader.R;
import ru.valrazo.ValraZo;
import ru.valrazo.data.StorageTools;
import ru.logs.Logs;

/**
 * Implements ScrollableWidget and SavingStateWidget so a containing flow can ask about edges and
 * save or restore state. It is also the click listener for every context-menu item it adds.
 */
public class InternalBrowser extends LinearLayout implements View.OnCreateContextMenuListener,
        ScrollableWidget, SavingStateWidget, MenuItem.OnMenuItemClickListener {

    public static final String TAG = "InternalBrowser";

    /**
     * Context-menu item ids that onMenuItemClick switches on. The _DOC variants act on the current
     * page URL and title rather than on the long-pressed element, and ID_SHOWIMAGE is handled as a
     * no-op.
     */
    public static final int
            ID_SAVEIMAGE = 1
            ,ID_OPEN_WEBVIEW = 2
            ,ID_OPEN_EXTERNAL = 3
            ,ID_SHOWIMAGE = 4
            ,ID_COPY = 5
            ,ID_SHARE = 6
            ,ID_SELECT_TEXT = 7
            ,ID_OPEN_EXTERNAL_DOC = 8
            ,ID_COPY_DOC = 9
            ,ID_SHARE_DOC = 10
            ,ID_OPEN_WEBVIEW_DOC = 11
            ,ID_SHOWTITLE = 12

            ;

    /**
     * Request code that onActivityResult matches; a successful result with this code saves the
     * last long-pressed image into the returned directory path.
     */
    public static final int REQUEST_CODE_PICK_DIRECTORY = 3;

    /**
     * The wrapped web view. It is public so callers can reach its settings, and it takes all
     * remaining height through weight 1.
     */
    public final WView wv;
    /**
     * Either created here and added as a 3dp strip above the page, or supplied by the caller and
     * left for the caller to place.
     */
    protected final SimpleProgressBar progress;

    /**
     * One-shot receiver for getHtmlContent; Helper.setHtml delivers the HTML once and then clears
     * it.
     */
    private HtmlListener htmlListener;
    private PrevNextListener prevNextListener;
    /**
     * Zoom mode set by setZoom and read on every touch-down and touch event in WView.onTouchEvent.
     */
    private boolean multiTouchZoom;
    private boolean buttonsZoom;
    private String homePage;

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public void setPrevNextListener(PrevNextListener prevNextListener) {
        this.prevNextListener = prevNextListener;
    }

    public String getHomePage() {
        return homePage;
    }

    public interface HtmlListener {
        void onReady(String text);
    }

    public interface PrevNextListener {
        void onPrev();
        void onNext();
    }

    public interface OptionsMenuInvalidateListener {
        void invalidateNeeded();
    }

    public InternalBrowser(final Context context) {
        super(context);
        setOrientation(VERTICAL);

        wv = new WView(context);

        progress = new SimpleProgressBar(context);
        init();
    }

    public InternalBrowser(final Context context, final AttributeSet atts) {
        super(context, atts);
        setOrientation(VERTICAL);

        wv = new WView(context);

        progress = new SimpleProgressBar(context);
        init();
    }

    public InternalBrowser(final Context context, final AttributeSet atts, int defStyle) {
        super(context, atts, defStyle);
        setOrientation(VERTICAL);

        wv = new WView(context);

        progress = new SimpleProgressBar(context);
        init();
    }

    /**
     * Lets a caller supply its own progress bar. When pb is non-null, init does not add it to this
     * layout. In every case the bar is hidden once loading reaches 100 percent, because
     * hideProgressBar is set. Field initializers run before this body, so these assignments are
     * not overwritten.
     */
    public InternalBrowser(final Context context, SimpleProgressBar pb) {
        super(context);
        setOrientation(VERTICAL);

        wv = new WView(context);

        progress = pb != null ? pb : new SimpleProgressBar(context);
        customProgress = pb != null;
        hideProgressBar = true;
        init();
    }


    public void setOpenInBrowser(boolean openInBrowser) {
        this.openInBrowser = openInBrowser;
    }

    public void setMenuListener(OptionsMenuInvalidateListener listener) {
        this.listener = listener;
    }

    OptionsMenuInvalidateListener listener;

    /**
     * Size in pixels of the 100dp edge bands that decide whether a quick tap counts as left,
     * right, top or bottom.
     */
    private int diff;

    /**
     * 20dp in pixels, subtracted from the view height for the default scroll step so that
     * consecutive screens overlap by this much.
     */
    private int pxSize;

    /**
     * Shared by all constructors. It needs wv and progress to be assigned first, and it casts the
     * context to Activity to register for context menus.
     */
    private void init() {
        diff = (int) UiTools.dpToPix(100, getContext());

        pxSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, getResources().getDisplayMetrics());
        if (!customProgress) {
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) px);
            pp.weight = 0;
            addView(progress, pp);
        }
        // Height 0 with weight 1 gives the web view all the height left over after the weight-0
        // progress strip.
        LinearLayout.LayoutParams wvp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        wvp.weight = 1;
        addView(wv, wvp);

        // getWebViewClient can be overridden so that subclasses supply their own WVClient.
        wv.setWebViewClient(getWebViewClient());

        wv.setWebChromeClient(new WCClient());

        ((Activity) getContext()).registerForContextMenu(this);
        setOnCreateContextMenuListener(this);
    }

    protected WVClient getWebViewClient() {
        return new WVClient(this);
    }

    /**
     * Stores the URL, the vertical scroll and the content width, so restoreState can rescale the
     * offset if the page lays out at another width. The key "saved" marks a bundle written here.
     * The web view is paused after saving.
     */
    @Override
    public void saveState(Bundle saveTo) {
        saveTo.putBoolean("saved", true);
        saveTo.putString("wvUrl", wv.getUrl());
        saveTo.putInt("wvScrollY", wv.getScrollY());
        saveTo.putInt("wvWidth", wv.getHtmlContentWidth());
        wv.onPause();
    }

    /**
     * Starts loading the saved URL and keeps the saved width and scroll. Nothing scrolls here;
     * doRestoreScroll must run later, once the page has content.
     */
    @Override
    public void restoreState(Bundle restoreFrom) {
        if (restoreFrom != null && restoreFrom.containsKey("saved")) {
            loadUrl(restoreFrom.getString("wvUrl"));
            restoredWidth = restoreFrom.getInt("wvWidth");
            restoredScrollY = restoreFrom.getInt("wvScrollY");
        }
    }

    /**
     * Pending restore values; restoredScrollY is null when no restore is outstanding.
     */
    private Integer restoredScrollY;
    private Integer restoredWidth;

    /**
     * Posts the restore after 400 ms so layout has time to report a content width. getHandler
     * returns null while the view is detached, and that failure is swallowed.
     */
    protected void doRestoreScroll() {
        try {
            getHandler().postDelayed(restore, 400);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rescales the saved offset by the width ratio. Example: scroll 1200 saved at width 800 and
     * restored at width 1000 gives 1200*800/1000 = 960. Multiplying before dividing keeps int
     * arithmetic from truncating the ratio to zero.
     */
    private Runnable restore = new Runnable() {
        @Override
        public void run() {
            // Waits until a content width is known, because a zero width would divide by zero;
            // while it is zero the restore stays pending.
            if (restoredScrollY != null && wv.getHtmlContentWidth() != 0) {
                try {
                    int newScrollY = restoredScrollY * restoredWidth / wv.getHtmlContentWidth();
                    wv.scrollTo(wv.getScrollX(), newScrollY);
                } catch (Exception ignored) {
                }
                // Cleared even when scrolling threw, so each restoreState produces at most one
                // scroll.
                restoredScrollY = null;
            }
        }
    };

    /**
     * Turns built-in zoom controls back on, then pauses and destroys the web view. Any exception
     * is ignored so that teardown does not throw.
     */
    @Override
    public void onDestroy() {
        try {
            wv.getSettings().setBuiltInZoomControls(true);
            onPause();
            wv.destroy();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRecycle() {
    }

    @Override
    public int getRecycleCount() {
        return 0;
    }

    /**
     * Calls WebView.emulateShiftHeld by reflection. Where that method is missing or fails, a
     * synthetic left-shift key-down is sent to the web view instead. Either way, a toast prompts
     * the user to select text.
     */
    public void emulateShiftHeld() {
        try {
            Method m = WebView.class.getMethod("emulateShiftHeld", null);
            m.invoke(wv, null);
        } catch (Exception e) { // fallback
            KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
            shiftPressEvent.dispatch(wv);
        }
        Toast.makeText(getContext(), R.string.select_text, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the current page URL in an external app through ACTION_VIEW, and does nothing while
     * getLink returns null.
     */
    public void openLinkBrowser() {
        String link = getLink();
        if (link != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            getContext().startActivity(browserIntent);
        }
    }

    /**
     * Copies the current page URL through the legacy text clipboard API.
     */
    public void copyLink() {
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(getLink());
    }

    public void openLinkInternal() {
        loadUrl(getLink());
    }

    /**
     * The share text depends on the shareLinkTemplate setting: title and URL in one text, URL as
     * text with the title as subject, or the URL alone. Any other template sends a chooser with no
     * text.
     */
    public void sendLink() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        switch (ValraZo.getSettings().shareLinkTemplate) {
            case TEXT_LINK:
                shareIntent.putExtra(Intent.EXTRA_TEXT, getTitle() + " " + getLink());
                break;
            case SUBJECT_LINK:
                shareIntent.putExtra(Intent.EXTRA_TEXT, getLink());
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getTitle());
                break;
            case LINK_ONLY:
                shareIntent.putExtra(Intent.EXTRA_TEXT, getLink());
                break;
            default:
                break;
        }

        getContext().startActivity(Intent.createChooser(shareIntent, getContext().getString(R.string.share_link)));
    }


    /**
     * Asks for a folder for the long-pressed image. The field is prefilled with the folder stored
     * under image_folder or, the first time, a "download" folder on external storage. OK saves the
     * typed path back and downloads the image from lastSelect there; Cancel does nothing.
     */
    private void pickDirectory() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.select_folder);
        alert.setMessage(R.string.select_image_folder);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String folder = sp.getString("image_folder", null);

        if (folder == null) {
            File file = new File(Environment.getExternalStorageDirectory(), "download");
            folder = file.getAbsolutePath();
        }

        final EditText input = new EditText(getContext());
        input.setPadding(10, 10, 10, 10);
        input.setText(folder);

        RelativeLayout rl = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.rightMargin = 10;
        p.leftMargin = 10;
        rl.addView(input, p);
        alert.setView(rl);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String download = input.getText().toString();
                String imgUrl = lastSelect.getExtra();

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("image_folder", download);
                // commit writes synchronously, so the folder is stored before the download starts.
                edit.commit();

                downloadFile(imgUrl, download);

            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Handles the directory picker's result by using the returned URI's path as the folder for the
     * image in lastSelect. Other request codes and cancelled results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_DIRECTORY && resultCode == Activity.RESULT_OK) {
            String imgUrl = lastSelect.getExtra();
            downloadFile(imgUrl, data.getData().getPath());
        }
    }

    /**
     * Builds a URL from the image address, names the file from that URL through StorageTools, and
     * runs a DownloadTask under a progress dialog. A malformed address is reported in a toast
     * instead.
     */
    private void downloadFile(String imgUrl, String path) {
        try {
            if (imgUrl.startsWith("content")) {
                imgUrl = "file://" + imgUrl.substring("content://ru.qualatix.myreader.prefix.file".length());
            }
            URL url = new URL(imgUrl);

            String fileName = StorageTools.getFileName(url);

            File imageFile = new File(path, fileName);

            ProgressDialog.showProgressDialog(getActivity(), new DownloadTask(url, imageFile));
        } catch (MalformedURLException e) {
            Toast.makeText(getContext(), getString(R.string.exception_occured) + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Overridable source of the title used when sharing and as the page-menu header.
     */
    protected String getTitle() {
        return wv.getTitle();
    }

    /**
     * Overridable source of the link used by the page-level open, copy and share actions.
     */
    protected String getLink() {
        return wv.getUrl();
    }

    /**
     * The activity gets the first chance to fill the menu; if it added anything, this view adds
     * nothing. Otherwise the hit-test result is kept in lastSelect for onMenuItemClick. Images get
     * save and show-title items, links get open, open externally, copy and share, and an unknown
     * target falls back to the page-level menu. Other hit types, such as phone or email, add no
     * items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().onCreateContextMenu(menu, v, menuInfo);
        if (menu.size() != 0) {
            return;
        }

        lastSelect = wv.getHitTestResult();
        if (lastSelect != null && lastSelect.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
            if (lastSelect.getType() == WebView.HitTestResult.IMAGE_TYPE
                    || lastSelect.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                menu.setHeaderTitle(lastSelect.getExtra());
                MenuItem menuItem1 = menu.add(Menu.NONE, InternalBrowser.ID_SAVEIMAGE, Menu.NONE, getContext().getString(R.string.save_image));
                // The third argument of menu.add is the order, so the items are listed in the
                // order 0, 1, 2 and so on.
                MenuItem menuItem2 = menu.add(Menu.NONE, InternalBrowser.ID_SHOWTITLE, 1, getContext().getString(R.string.show_title));

                menuItem1.setOnMenuItemClickListener(this);
                menuItem2.setOnMenuItemClickListener(this);
            } else if (lastSelect.getType() == WebView.HitTestResult.ANCHOR_TYPE
                    || lastSelect.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                menu.setHeaderTitle(R.string.open_link);
                MenuItem menuItem1 = menu.add(Menu.NONE, InternalBrowser.ID_OPEN_WEBVIEW, Menu.NONE, getString(R.string.MyReader));
                MenuItem menuItem2 = menu.add(Menu.NONE, InternalBrowser.ID_OPEN_EXTERNAL, 1, getString(R.string.open_link_external));
                MenuItem menuItem3 = menu.add(Menu.NONE, InternalBrowser.ID_COPY, 2, getString(R.string.copy_link));
                MenuItem menuItem4 = menu.add(Menu.NONE, InternalBrowser.ID_SHARE, 3, getString(R.string.share_link));

                menuItem1.setOnMenuItemClickListener(this);
                menuItem2.setOnMenuItemClickListener(this);
                menuItem3.setOnMenuItemClickListener(this);
                menuItem4.setOnMenuItemClickListener(this);
            }
        } else {
            onGeneralCreateContextMenu(menu);
        }
    }

    /**
     * Hook for subclasses; WCClient calls it each time the page reports a title.
     */
    public void onReceivedTitle(final WebView view, final String title) {
        // do nothing
    }

    /**
     * Page-level menu: its actions use getLink and getTitle rather than lastSelect.
     */
    public void onGeneralCreateContextMenu(ContextMenu menu) {
        menu.setHeaderTitle(getTitle());

        MenuItem menuItem0 = menu.add(Menu.NONE, InternalBrowser.ID_SELECT_TEXT, Menu.NONE, getString(R.string.select_text));

        MenuItem menuItem1 = menu.add(Menu.NONE, InternalBrowser.ID_OPEN_WEBVIEW_DOC, 1, getString(R.string.open_link) + ": " + getString(R.string.MyReader));
        MenuItem menuItem2 = menu.add(Menu.NONE, InternalBrowser.ID_OPEN_EXTERNAL_DOC, 2, getString(R.string.open_link) + ": " + getString(R.string.open_link_external));
        MenuItem menuItem3 = menu.add(Menu.NONE, InternalBrowser.ID_COPY_DOC, 3, getString(R.string.copy_link));
        MenuItem menuItem4 = menu.add(Menu.NONE, InternalBrowser.ID_SHARE_DOC, 4, getString(R.string.share_link));

        menuItem0.setOnMenuItemClickListener(this);

        menuItem1.setOnMenuItemClickListener(this);
        menuItem2.setOnMenuItemClickListener(this);
        menuItem3.setOnMenuItemClickListener(this);
        menuItem4.setOnMenuItemClickListener(this);
    }

    /**
     * Scroll step in pixels for volume keys and edge taps. 0 means the view height minus pxSize,
     * and -1 means the full view height.
     */
    private int volumeScrollValue;
    private boolean volumeScroll;

    public void setVolumeScrollValue(int volumeScrollValue) {
        this.volumeScrollValue = volumeScrollValue;
    }

    public void setVolumeScroll(boolean volumeScroll) {
        this.volumeScroll = volumeScroll;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns true when it consumed the event. With volume scrolling on, a volume key-down scrolls
     * and is consumed unless the view is already at that edge, where it returns false and leaves
     * the event to the caller. The matching key-up is consumed whether or not the key-down
     * scrolled. All other events go through normal dispatch.
     */
    public boolean dispatchActivityKeyEvent(KeyEvent event) {
        if (volumeScroll) {
            int keyCode = event.getKeyCode();
            int action = event.getAction();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP: {
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (!isTop()) {
                            scrollUp();
                            return true;
                        } else {
                            return false;
                        }
                    } else if (action == KeyEvent.ACTION_UP && volumeScroll) {
                        return true;
                    }
                    break;
                }

                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (!isBottom()) {
                            scrollDown();
                            return true;
                        } else {
                            return false;
                        }
                    } else if (action == KeyEvent.ACTION_UP && volumeScroll) {
                        return true;
                    }
                    break;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Example: with view height 1000px and pxSize 60px, a value of 0 gives a 940px step and -1
     * gives 1000px. Any other value is used as a pixel count.
     */
    private void scrollDown() {
        int step = volumeScrollValue;
        if (step == 0) {
            step = wv.getHeight() - pxSize;
        } else if (step == -1) {
            step = wv.getHeight();
        }
        wv.scrollBy(0, step);
    }

    private void scrollUp() {
        int step = volumeScrollValue;
        if (step == 0) {
            step = wv.getHeight() - pxSize;
        } else if (step == -1) {
            step = wv.getHeight();
        }
        // The upward step is capped at the current offset, so the view never scrolls above the
        // top. At scrollY 300 with a step of 940, it moves up 300.
        wv.scrollBy(0, -Math.min(step, wv.getScrollY()));
    }

    protected Activity getActivity() {
        return (((Activity) getContext()));
    }

    /**
     * Passes title changes to onReceivedTitle and drives the progress bar, which takes a fraction
     * from 0 to 1.
     */
    private class WCClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            InternalBrowser.this.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // At 100 the bar is reset to 0 and, when hideProgressBar is set, removed from layout.
            // Below 100 the bar is shown, with 45 becoming 0.45.
            if (newProgress >= 100) {
                progress.setProgress(0);
                if (hideProgressBar) {
                    progress.setVisibility(GONE);
                }
            } else {
                progress.setProgress(newProgress / 100d);
                progress.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Runs on the UI thread after page script reports a click. Taps on links, linked images or one
     * specific image resource URI are left to the page. Otherwise, the edge flags from the last
     * release choose prev, next, scroll up or scroll down, each gated by its setting. Left and
     * right take priority over top and bottom. tapped is then cleared so that one tap acts only
     * once.
     */
    private final Runnable checkTap = new Runnable() {
        @Override
        public void run() {
            WebView.HitTestResult res = wv.getHitTestResult();
            if (res != null && tapped) {
                int t = res.getType();
                if (t == WebView.HitTestResult.IMAGE_TYPE
                        && "content://ru.qualatix.myreader.prefix.res/drawable/youtube".equals(res.getExtra())) {
                    tapped = false;
                } else if (t == WebView.HitTestResult.ANCHOR_TYPE
                        || t == WebView.HitTestResult.SRC_ANCHOR_TYPE
                        || t == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    tapped = false;
                }
            }

            if (tapped) {
                if (left && ValraZo.getSettings().tapToChange) {
                    if (prevNextListener != null) {
                        prevNextListener.onPrev();
                    }
                } else if (right && ValraZo.getSettings().tapToChange) {
                    if (prevNextListener != null) {
                        prevNextListener.onNext();
                    }
                } else if (top && ValraZo.getSettings().tapToScroll) {
                    scrollUp();
                } else if (bottom && ValraZo.getSettings().tapToScroll) {
                    scrollDown();
                }
                tapped = false;
            }
        }
    };
    /**
     * True from a touch-down until the gesture stops counting as a tap: movement beyond 10px, a
     * release after 250ms or more, a link hit, or handling in checkTap.
     */
    private boolean tapped = true;
    /**
     * Which edge bands the last quick tap was released in; a corner tap sets two of these flags.
     */
    private boolean left;
    private boolean top;
    private boolean right;
    private boolean bottom;

    private float lastX = 0;
    private float lastY = 0;
    private long tapTime;

    /**
     * Registers Helper under the script name "helper" only on API 17 and later. On older versions,
     * the page's callbacks to it do not exist.
     */
    public class WView extends MyWebView {
        public WView(Context ctx) {
            super(ctx);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                addJavascriptInterface(new Helper(), "helper");
            }
        }

        /**
         * Calls getContentWidth on the runtime class by reflection; any lookup or invocation
         * failure is rethrown as a RuntimeException.
         */
        public int getHtmlContentWidth() {
            try {
                Method m = getClass().getMethod("getContentWidth");
                return (Integer) m.invoke(this);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Tracks whether a gesture is a quick tap and where it landed, and switches zoom support
         * for each gesture. A tap is a press that moves no more than 10px and is released within
         * 250ms. On release, the edge flags are set from the release point: with diff 300px on a
         * 1080px-wide view, x=1000 sets right. The page's click callback then posts checkTap.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            boolean result = true;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_3_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    tapped = true;
                    tapTime = System.currentTimeMillis();
                    lastX = ev.getX();
                    lastY = ev.getY();

                    // In multi-touch-only mode, zoom is turned on only for presses that involve
                    // more than one pointer, so single-finger gestures cannot zoom.
                    if (multiTouchZoom && !buttonsZoom) {
                        if (ev.getPointerCount() > 1) {
                            getSettings().setBuiltInZoomControls(true);
                            getSettings().setSupportZoom(true);
                        } else {
                            getSettings().setBuiltInZoomControls(false);
                            getSettings().setSupportZoom(false);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(ev.getX() - lastX) > 10
                            || Math.abs(ev.getY() - lastY) > 10) {
                        tapped = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The web view handles the release first, and its result is returned without
                    // passing through the pointer-count filter below.
                    result = super.onTouchEvent(ev);
                    if (tapped && System.currentTimeMillis() - tapTime < 250) {
                        left = ev.getX() < diff;
                        right = ev.getX() > getWidth() - diff;
                        top = ev.getY() < diff;
                        bottom = ev.getY() > getHeight() - diff;
                    } else {
                        tapped = false;
                    }

                    return result;
            }

            // In buttons-only mode, multi-pointer events other than the release never reach the
            // web view, which blocks pinch zoom. result is still true here, so those events count
            // as consumed.
            if (!multiTouchZoom && buttonsZoom && ev.getPointerCount() > 1) {
                return result; // ignore events
            }

            return super.onTouchEvent(ev);
        }
    }

    /**
     * Methods that page script can call through the helper object. The bridge runs them on a
     * background thread rather than the UI thread.
     */
    private class Helper {


        @JavascriptInterface
        public void playVideo(String videoId) {
            // Opens the given video id in an external viewer through ACTION_VIEW on a watch URL.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
            getContext().startActivity(i);
        }

        /**
         * Delivers the HTML to the pending listener once, then clears it, so later calls are
         * ignored until getHtmlContent sets a new listener.
         */
        @JavascriptInterface
        public void setHtml(String html) {
            if (htmlListener != null) {
                htmlListener.onReady(html);
                htmlListener = null;
            }
        }

        /**
         * Posts checkTap to the web view's handler so that tap handling runs on the UI thread,
         * after the touch release has set the edge flags.
         */
        @JavascriptInterface
        public void onClick() {
            if (Logs.enabled)
                Logs.d(TAG, "Got onclick from WebView; tapped=" + tapped);
            if (tapped) {
                wv.getHandler().post(checkTap);
            }
        }

        @JavascriptInterface
        public void log(String s) {
            Logs.d(TAG, s);
        }

        /**
         * Shows the given text in a dialog. The show-title menu item reaches this through the
         * page's showTitle function.
         */
        @JavascriptInterface
        public void showTitle(String title) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(R.string.image_title);

            alert.setMessage(title);

            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // nothing to do
                }
            });

            alert.show();
        }
    }

    /**
     * Hit-test result captured in onCreateContextMenu and read later by item clicks, the
     * image-folder dialog and onActivityResult.
     */
    private WebView.HitTestResult lastSelect;
    private boolean hideProgressBar = false;
    private boolean customProgress = false;

    /**
     * Dispatches on the item id. Element items use the link or image address in lastSelect, and
     * page items delegate to the page-level helpers. It returns false only for ids it does not
     * know.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {
        boolean res = true;

        switch (menuItem.getItemId()) {
            case InternalBrowser.ID_SAVEIMAGE:
                pickDirectory();
                break;
            case InternalBrowser.ID_OPEN_WEBVIEW:
                loadUrl(lastSelect.getExtra());
                break;
            case InternalBrowser.ID_OPEN_WEBVIEW_DOC:
                openLinkInternal();
                break;
            case InternalBrowser.ID_OPEN_EXTERNAL: {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lastSelect.getExtra()));
                getContext().startActivity(browserIntent);
            }
            break;
            case InternalBrowser.ID_OPEN_EXTERNAL_DOC:
                openLinkBrowser();
                break;
            case InternalBrowser.ID_SHOWIMAGE:
                break;
            case InternalBrowser.ID_COPY: {
                ClipboardManager clipboardManager;
                clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(lastSelect.getExtra());
            }
            break;
            case InternalBrowser.ID_COPY_DOC:
                copyLink();
                break;
            case InternalBrowser.ID_SHARE: {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, lastSelect.getExtra());
                getContext().startActivity(Intent.createChooser(shareIntent, getContext().getString(R.string.share_link)));
            }
            break;
            case InternalBrowser.ID_SHARE_DOC:
                sendLink();
                break;
            case InternalBrowser.ID_SELECT_TEXT:
                emulateShiftHeld();
                break;
            case InternalBrowser.ID_SHOWTITLE:
                // Calls the script function showTitle in the page through a javascript: URL.
                loadUrl("javascript:showTitle()");
                break;
            default:
                res = false;
                break;
        }

        return res;
    }

    /**
     * Buttons mode turns on the built-in zoom controls, and multi-touch mode turns on zoom
     * support, which onTouchEvent then toggles for each gesture. With buttons only, zoom support
     * is forced on for the controls, while onTouchEvent filters out pinches.
     */
    public void setZoom(boolean multiTouchZoom, boolean buttonsZoom) {
        this.multiTouchZoom = multiTouchZoom;
        this.buttonsZoom = buttonsZoom;

        wv.getSettings().setBuiltInZoomControls(buttonsZoom);
        wv.getSettings().setSupportZoom(multiTouchZoom);
        if (buttonsZoom && !multiTouchZoom) {
            wv.getSettings().setSupportZoom(true);
        }
    }

    public String getString(int stringId) {
        return getContext().getString(stringId);
    }

    boolean openInBrowser = false;

    /**
     * All edge tests report false while a text-selection dialog is up, so volume keys fall through
     * and the containing flow sees no edge.
     */
    public boolean isTop() {
        return wv.getScrollY() <= 0 && !isSelectingText();
    }

    @Override
    public boolean isLeft() {
        return wv.getScrollX() <= 0 && !isSelectingText();
    }

    @Override
    public boolean isRight() {
        // Compares the visible right edge with the scaled content width, allowing 1px for
        // rounding: scrollX 200 plus width 800 is at least 1000 * 1.0 - 1, so the result is true.
        return wv.getScrollX() + wv.getWidth() >= wv.getHtmlContentWidth() * wv.getScale() - 1 && !isSelectingText();
    }

    /**
     * Takes the embedded top bar's height off the visible bottom before comparing it with the
     * scaled content height, with the same 1px allowance.
     */
    public boolean isBottom() {
        return wv.getScrollY() + wv.getHeight() - getEmbeddedTopBar().getHeight()
                >= wv.getContentHeight() * wv.getScale() - 1
                && !isSelectingText();
    }

    /**
     * Uses the hidden selectDialogIsUp method only before Honeycomb. On Honeycomb and later, or
     * when reflection fails, selection is reported as not active.
     */
    public boolean isSelectingText() {
        boolean result = false;
        try {
            if (UiTools.IS_HONEYCOMB) {
                // selection is not detected on Honeycomb and later
            } else {
                Class<?> wvClass = Class.forName("android.webkit.WebView");
                Method m = wvClass.getMethod("selectDialogIsUp", (Class[]) null);
                result = (Boolean) m.invoke(wv);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public void stopLoading() {
        wv.stopLoading();
    }

    /**
     * Called by reflection, so where the method is missing the failure is only logged.
     */
    public void onResume() {
        try {
            Method m = WebView.class.getMethod("onResume", (Class[]) null);
            m.invoke(wv, (Object[]) null);
        } catch (Exception e) {
            if (Logs.enabled) {
                Logs.d(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Reflective like onResume; saveState and onDestroy use this to pause the web view.
     */
    public void onPause() {
        try {
            Method m = WebView.class.getMethod("onPause", (Class[]) null);
            m.invoke(wv, (Object[]) null);
        } catch (Exception e) {
            if (Logs.enabled) {
                Logs.d(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Turns the name, such as ON or OFF, into the WebSettings.PluginState enum and sets it by
     * reflection. If any step fails, it falls back to the boolean plugin switch, where only
     * exactly "OFF" disables plugins.
     */
    public void setPluginState(String state) {
        try {
            Class paramClass = Class.forName("android.webkit.WebSettings$PluginState");
            Method valueOf = paramClass.getMethod("valueOf", String.class);
            Object param = valueOf.invoke(null, state);
            Class<?> wvSettingsClass = wv.getSettings().getClass();
            Method setPluginState = wvSettingsClass.getMethod("setPluginState", paramClass);
            setPluginState.invoke(wv.getSettings(), param);
        } catch (Exception e) {
            if (state.equals("OFF")) {
                wv.getSettings().setPluginsEnabled(false);
            } else {
                wv.getSettings().setPluginsEnabled(true);
            }
        }
    }

    public View getEmbeddedTopBar() {
        return wv.getEmbeddedTopBar();
    }

    public void setEmbeddedTopBar(View v) {
        wv.setEmbeddedTopBar(v);
    }

    public View getEmbeddedBottomBar() {
        return wv.getEmbeddedBottomBar();
    }

    public void setEmbeddedBottomBar(View v) {
        wv.setEmbeddedBottomBar(v);
    }

    public void clearView() {
        wv.clearView();
    }

    public void clearHistory() {
        wv.clearHistory();
    }

    /**
     * ONLINE always allows, WIFI allows only while Wi-Fi is connected, and every other mode
     * denies.
     */
    public static boolean isNetworkAvailable(OnlineMode mode) {
        boolean result;
        switch (mode) {
            case ONLINE:
                result = true;
                break;
            case WIFI:
                result = WiFiTools.isWifiConnected(ValraZo.getCtx());
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Asynchronous: the listener is called later from Helper.setHtml with the body's innerHTML, on
     * the bridge's thread. A second call before delivery replaces the first listener.
     */
    public void getHtmlContent(HtmlListener listener) {
        this.htmlListener = listener;
        loadUrl("javascript: helper.setHtml(document.body.innerHTML)");
    }

    /**
     * Last page URL that was requested or reported. javascript: calls never replace it, so getUrl
     * keeps the document's URL after getHtmlContent or showTitle.
     */
    private String url;

    /**
     * Load failures are swallowed, but a non-script URL is still recorded.
     */
    public void loadUrl(String startUrl) {
        try {
            wv.loadUrl(startUrl);
        } catch (Exception ignored) {
        }
        if (startUrl != null && !startUrl.startsWith("javascript")) {
            this.url = startUrl;
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Records a URL reported from elsewhere under the same rule as loadUrl: null and javascript:
     * URLs leave the stored URL unchanged.
     */
    public void onUrlLoad(String url) {
        if (url != null && !url.startsWith("javascript")) {
            this.url = url;
        }
    }
}

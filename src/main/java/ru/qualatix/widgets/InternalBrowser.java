/*
 * Hosts a WebView subclass under an optional thin progress bar and adds browser behaviour around
 * it: a cache policy chosen from OnlineMode, paging by volume keys, two zoom styles, scroll
 * restoration scaled to the new content width, and context-menu actions on links and images. The
 * host Activity drives it by forwarding lifecycle, options-menu, activity-result and key calls,
 * and the context must be that Activity. The last hit-test result is shared state: the context
 * menu stores it, and the menu listener, folder picking and the activity result all read its
 * extra. restoreState must be called before doRestoreScroll.
 */
package ru.qualatix.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import org.taptwo.android.widget.SavingStateWidget;
import org.taptwo.android.widget.ScrollableWidget;

import ru.qualatix.common.PostTools;
import ru.qualatix.common.WiFiTools;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.feeds.tasks.DownloadTask;
import ru.qualatix.myreader.progress.ProgressDialog;

public class InternalBrowser extends LinearLayout implements View.OnCreateContextMenuListener, ScrollableWidget, SavingStateWidget {

    /**
     * Item ids that WebViewMenuListener switches on to pick the action for the selected link or
     * image.
     */
    public static final int ID_SAVEIMAGE = 1;
    public static final int ID_OPEN_WEBVIEW = 2;
    public static final int ID_OPEN_EXTERNAL = 3;
    public static final int ID_SHOWIMAGE = 4;
    public static final int ID_COPY = 5;
    public static final int ID_SHARE = 6;

    /**
     * The host activity must pass this code and the result intent back through onActivityResult
     * for the picked folder to be used.
     */
    public static final int REQUEST_CODE_PICK_DIRECTORY = 3;
    public static final String TAG = "ValraZo/InternalBrowser";

    /**
     * Twenty dp converted to pixels in init; it is the overlap kept between pages when
     * volumeScrollValue is 0.
     */
    private int pxSize;
    private boolean volumeScroll;
    private int volumeScrollValue;

    /**
     * Every constructor creates this before init runs, because init adds it as a child and
     * installs its clients.
     */
    public final WView wv;
    /**
     * A bar supplied by a caller is not added to this layout, so it can sit elsewhere in the host
     * view.
     */
    protected final SimpleProgressBar progress;
    private String homePage;
    private View titleBar;

    private boolean buttonsZoom;
    private boolean multiTouchZoom;
    /**
     * Only the constructor that takes a progress bar sets this; the bar is then hidden once
     * loading reaches 100.
     */
    private boolean hideProgressBar = false;
    private boolean customProgress = false;
    boolean openInBrowser = false;
    boolean wasTouched = false;

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public String getHomePage() {
        return homePage;
    }

    public InternalBrowser(Context context) {
        super(context);
        setOrientation(VERTICAL);
        wv = new WView(context);
        progress = new SimpleProgressBar(context);
        init();
    }

    public InternalBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        wv = new WView(context);
        progress = new SimpleProgressBar(context);
        init();
    }

    public InternalBrowser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        wv = new WView(context);
        progress = new SimpleProgressBar(context);
        init();
    }

    /**
     * A supplied bar stays out of this layout. With null, a new bar is made and added, but
     * hideProgressBar is still set, so that bar hides after each load.
     */
    public InternalBrowser(Context context, SimpleProgressBar progress) {
        super(context);
        setOrientation(VERTICAL);
        wv = new WView(context);
        this.progress = progress != null ? progress : new SimpleProgressBar(context);
        customProgress = progress != null;
        hideProgressBar = true;
        init();
    }

    public void setOpenInBrowser(boolean openInBrowser) {
        this.openInBrowser = openInBrowser;
    }

    public static interface OptionsMenuInvalidateListener {
        void invalidateNeeded();
    }

    OptionsMenuInvalidateListener listener;

    public void setMenuListener(OptionsMenuInvalidateListener listener) {
        this.listener = listener;
    }

    /**
     * The progress bar gets a fixed 3dp height with weight 0, while the WebView gets height 0 and
     * weight 1, so it takes all the remaining space.
     */
    private void init() {
        pxSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        if (!customProgress) {
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) px);
            pp.weight = 0;
            addView(progress, pp);
        }
        LinearLayout.LayoutParams wvp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
        wvp.weight = 1;
        addView(wv, wvp);
        wv.setWebViewClient(getWebViewClient());
        wv.setWebChromeClient(new WCClient());
        // registerForContextMenu makes the activity the listener, and the next call replaces it
        // with this view; onCreateContextMenu still consults the activity first. Swapping these
        // two lines would leave the activity as the only listener.
        getActivity().registerForContextMenu(this);
        setOnCreateContextMenuListener(this);
    }

    /**
     * Called from init during construction, so an override runs before its subclass's field
     * initializers have run.
     */
    protected WVClient getWebViewClient() {
        return new WVClient(this);
    }


    /**
     * The saved marker lets restoreState recognise a bundle this method wrote. The width is stored
     * with the scroll so the position can be rescaled later. The WebView is also paused here.
     */
    public void saveState(Bundle saveTo) {
        saveTo.putBoolean("saved", true);
        saveTo.putString("wvUrl", wv.getUrl());
        saveTo.putInt("wvScrollY", wv.getScrollY());
        saveTo.putInt("wvWidth", wv.getHtmlContentWidth());
        wv.onPause();
    }


    /**
     * Only starts loading the URL and stores the width and scroll. doRestoreScroll applies the
     * scroll later, once the new page has a width.
     */
    public void restoreState(Bundle restoreFrom) {
        if (restoreFrom != null && restoreFrom.containsKey("saved")) {
            wv.loadUrl(restoreFrom.getString("wvUrl"));
            restoredWidth = restoreFrom.getInt("wvWidth");
            restoredScrollY = restoreFrom.getInt("wvScrollY");
        }
    }


    /**
     * Boxed so that null means no restore is pending; restore sets it back to null after one use.
     */
    private Integer restoredScrollY;
    private Integer restoredWidth;


    /**
     * getHandler returns null while the view is not attached. The resulting exception is
     * swallowed, so in that case the restore is silently skipped.
     */
    protected void doRestoreScroll() {
        try {
            this.getHandler().postDelayed(restore, 400);
        } catch (Exception e) {
        }
    }

    // Scales the saved scroll position to the current content width.
    private Runnable restore = new Runnable() {

        public void run() {
            // If the content width is still 0, nothing happens and the runnable is not posted
            // again; the pending value waits for another doRestoreScroll.
            if (restoredScrollY != null && wv.getHtmlContentWidth() != 0) {
                // Multiplies before dividing to keep integer precision: scroll 1000 saved at width
                // 800, with the width now 1600, gives 1000 * 800 / 1600 = 500.
                int newScrollY = restoredScrollY * restoredWidth / wv.getHtmlContentWidth();
                wv.scrollTo(wv.getScrollX(), newScrollY);
                restoredScrollY = null;
            }
        }
    };


    /**
     * Pauses and then destroys the WebView; wv must not be used after this returns.
     */
    public void onDestroy() {
        wv.getSettings().setBuiltInZoomControls(true);
        onPause();
        wv.destroy();
    }

    /**
     * Needs lastSelect, which the context menu sets. If the one file-manager package checked here
     * is missing, the image goes straight to a download folder on external storage and a toast
     * shows that path in place of the $F$ marker. Otherwise the pick-directory intent opens at the
     * storage root, and the choice comes back through onActivityResult.
     */
    private void pickDirectory() {

        try {
            getActivity().getPackageManager().getPackageInfo("com.estrongs.android.pop", 0);
        } catch (PackageManager.NameNotFoundException e) {
            String download = new File(Environment.getExternalStorageDirectory(), "download").getAbsolutePath();

            String imgUrl = lastSelect.getExtra();

            String text = getString(R.string.es_not_installed).replace("$F$", download);
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            downloadFile(imgUrl, download);
            return;
        }
        Intent intent = new Intent("com.estrongs.action.PICK_DIRECTORY");
        intent.putExtra("com.estrongs.intent.extra.BUTTON_TITLE", getString(R.string.pick_directory_button));
        intent.setData(Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath()));
        try {

            Toast.makeText(getActivity(), R.string.select_folder, Toast.LENGTH_LONG).show();
            getActivity().startActivityForResult(intent, REQUEST_CODE_PICK_DIRECTORY);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.no_filemanager_installed), Toast.LENGTH_SHORT).show();
        }


    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_PICK_DIRECTORY && resultCode == Activity.RESULT_OK) {
            // Reads lastSelect again, so the URL saved is that of the most recent hit test; the
            // folder is the path of the returned data URI.
            String imgUrl = lastSelect.getExtra();
            downloadFile(imgUrl, data.getData().getPath());
        }
    }


    private void downloadFile(String imgUrl, String path) {
        try {
            if (imgUrl.startsWith("content")) {
                imgUrl = "file://" + imgUrl.substring(PostTools.BASE_FILE_URI.length());
            }
            URL url = new URL(imgUrl);
            String fileName = PostTools.getFileName(url);
            File imageFile = new File(path, fileName);
            // The file name comes from PostTools.getFileName, and the download runs as a
            // DownloadTask under a progress dialog; a malformed URL only shows a toast with the
            // exception.
            ProgressDialog.showProgressDialog(getActivity(), new DownloadTask(url, imageFile));
        } catch (MalformedURLException e) {
            Toast.makeText(getActivity(), getString(R.string.exception_occured) + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static, so the activity can inflate the menu before any browser exists; onPrepareOptionsMenu
     * later shows back and forward only when the history allows.
     */
    public static void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_menu, menu);
    }

    /**
     * Other item ids are ignored, so the activity must handle its own items.
     */
    public void onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_back:
                wv.goBack();
                break;
            case R.id.menu_forward:
                wv.goForward();
                break;
        }
    }

    public void onPrepareOptionsMenu(Menu menu) {

        menu.findItem(R.id.menu_back).setVisible(wv.canGoBack());
        menu.findItem(R.id.menu_forward).setVisible(wv.canGoForward());
    }

    public void onGeneralCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    /**
     * The activity fills the menu first, and the browser adds its own items only when the activity
     * added none. An image inside a link gets only the save item, because the link check tests
     * ANCHOR_TYPE and SRC_ANCHOR_TYPE alone. A null or unknown hit result goes to the
     * onGeneralCreateContextMenu hook, which is empty here.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().onCreateContextMenu(menu, v, menuInfo);
        if (menu.size() == 0) {
            lastSelect = wv.getHitTestResult();
            if (lastSelect != null && lastSelect.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
                if (lastSelect.getType() == WebView.HitTestResult.IMAGE_TYPE || lastSelect.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    menu.setHeaderTitle(lastSelect.getExtra());
                    MenuItem saveImage = menu.add(0, ID_SAVEIMAGE, 0, getContext().getString(R.string.save_image));
                    saveImage.setOnMenuItemClickListener(webViewMenuListener);
                }
                if (lastSelect.getType() == WebView.HitTestResult.ANCHOR_TYPE || lastSelect.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    menu.setHeaderTitle(R.string.open_link);
                    MenuItem openWebView = menu.add(0, ID_OPEN_WEBVIEW, 0, getString(R.string.open_link_webview));
                    MenuItem openExternal = menu.add(0, ID_OPEN_EXTERNAL, 1, getString(R.string.open_link_external));
                    // The order values 0 to 3 fix the listed order of the four link items.
                    MenuItem copy = menu.add(0, ID_COPY, 2, getString(android.R.string.copyUrl));
                    MenuItem send = menu.add(0, ID_SHARE, 3, getString(R.string.send_link));

                    openWebView.setOnMenuItemClickListener(webViewMenuListener);
                    openExternal.setOnMenuItemClickListener(webViewMenuListener);
                    copy.setOnMenuItemClickListener(webViewMenuListener);
                    send.setOnMenuItemClickListener(webViewMenuListener);
                }
            } else {
                onGeneralCreateContextMenu(menu, v, menuInfo);
            }

        }
    }

    /**
     * The context menu, the click listener, pickDirectory and onActivityResult all share this
     * field; each reads its extra, the URL of the last long-pressed item.
     */
    private WebView.HitTestResult lastSelect;

    public void setVolumeScrollValue(int value) {
        volumeScrollValue = value;
    }

    public void setVolumeScroll(boolean enabled) {
        volumeScroll = enabled;
    }

    /**
     * Only delegates; volume paging lives in dispatchActivityKeyEvent, which the host activity
     * must call itself.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * With volume scrolling on, both the press and the release of the volume keys are consumed and
     * the press pages the WebView. At the top or bottom the press returns false straight away,
     * leaving the activity free to handle it, while the release is still consumed. Other keys, and
     * all keys when scrolling is off, go to the normal dispatch.
     */
    public boolean dispatchActivityKeyEvent(KeyEvent event) {
        if (volumeScroll) {
            int keyCode = event.getKeyCode();
            int action = event.getAction();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (isTop()) {
                            return false;
                        }
                        // 0 means page height minus the 20dp overlap, and -1 means one full page.
                        // The setting is kept, so the height is read again on each press. Example:
                        // height 800px with 30px overlap gives 770.
                        int step = volumeScrollValue;
                        if (step == 0) step = wv.getHeight() - pxSize;
                        else if (step == -1) step = wv.getHeight();
                        // Clamped so the page never scrolls above 0: scrollY 300 with step 770
                        // scrolls by -300 only.
                        wv.scrollBy(0, -Math.min(step, wv.getScrollY()));
                        return true;
                    } else if (action == KeyEvent.ACTION_UP && volumeScroll) {
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (isBottom()) {
                            return false;
                        }
                        int step = volumeScrollValue;
                        if (step == 0) step = wv.getHeight() - pxSize;
                        else if (step == -1) step = wv.getHeight();
                        // Unlike the upward case there is no clamp here; the isBottom test only
                        // stops a press made when already at the end.
                        wv.scrollBy(0, step);
                        return true;
                    } else if (action == KeyEvent.ACTION_UP && volumeScroll) {
                        return true;
                    }
                    break;

                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private int getDistanceToBottom() {
        return (int) (wv.getContentHeight() * wv.getScale() - wv.getScrollY() - wv.getHeight());
    }

    protected Activity getActivity() {
        // A direct cast, so the view must be created with an Activity as its context or this
        // throws ClassCastException.
        return (Activity) getContext();
    }

    /**
     * updateOffline derives cacheOnly from mode; it starts false to match ONLINE.
     */
    private OnlineMode mode = OnlineMode.ONLINE;
    private boolean cacheOnly = false;

    /**
     * Returns whether the mode changed. Setting the same mode skips updateOffline, so in WIFI mode
     * a change in connectivity needs a direct updateOffline call.
     */
    public boolean setMode(OnlineMode mode) {
        if (mode == this.mode) {
            return false;
        } else {
            this.mode = mode;
            updateOffline();
            return true;
        }
    }

    public void openUrl(final String url, final Runnable success, final Runnable failure) {
        openUrl(url, success, failure, false);
    }

    public void openUrl(final String url, final Runnable success, final Runnable failure, final boolean setAsHome) {
        Log.d(TAG, "openUrl " + url);
        if (cacheOnly && !url.startsWith("content://")) {
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.choose_mode_offline)
                    .setMessage(R.string.is_offline_mode)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            ValraZo.getSettings().setMode(OnlineMode.ONLINE);
                            setMode(OnlineMode.ONLINE);
                            // Repeats updateOffline so the cache mode is reset even when setMode
                            // found nothing to change.
                            updateOffline();
                            try {
                                wv.loadUrl(url);
                                if (setAsHome) {
                                    setHomePage(url);
                                }
                            } catch (Exception e) {
                            }
                            if (success != null) success.run();

                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (failure != null) {
                                failure.run();
                            }
                        }
                    })
                    .show();
        } else {
            try {
                wv.loadUrl(url);
                if (setAsHome) {
                    setHomePage(url);
                }
            } catch (Exception e) {
            }
            if (success != null) success.run();
        }
    }

    public boolean isCacheOnly() {
        return cacheOnly;
    }

    /**
     * WIFI is judged only at call time: connected means normal loading, otherwise cache only.
     * OFFLINE is always cache only, and ONLINE, the remaining case, is normal loading.
     */
    public void updateOffline() {
        if (mode == OnlineMode.WIFI) {
            boolean wifiConnected = WiFiTools.isWifiConnected(getContext());
            if (wifiConnected) {
                wv.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
                cacheOnly = false;
            } else {
                wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                cacheOnly = true;
            }
        } else if (mode == OnlineMode.OFFLINE) {
            wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            cacheOnly = true;
        } else {
            wv.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
            cacheOnly = false;
        }
    }


    /**
     * With buttons only, zoom support is forced on so the buttons work, and WView.onTouchEvent
     * swallows multi-finger events. With touch only, WView switches zoom on or off for each touch.
     * With both, both settings stay on.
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


    public String getString(int resid) {
        return getContext().getString(resid);
    }

    public boolean isTop() {
        return wv.getScrollY() <= 0;
    }

    public boolean isLeft() {
        return wv.getScrollX() <= 0;
    }

    /**
     * Uses getHtmlContentWidth, so it throws RuntimeException when that reflective lookup fails.
     */
    public boolean isRight() {
        return wv.getScrollX() + wv.getWidth() >= wv.getHtmlContentWidth() * wv.getScale() - 1;
    }

    public void onDetach() {
    }

    /**
     * The edge checks compare scroll against content size times scale, with a 1px tolerance. For
     * example, content 1000 at scale 1.5 is 1500, and a view height of 800 counts as the bottom
     * once scrollY reaches 699.
     */
    public boolean isBottom() {
        return wv.getScrollY() + wv.getHeight() >= wv.getContentHeight() * wv.getScale() - 1;
    }

    /**
     * Maps progress from 0 to 100 onto a fraction: 45 sets 0.45 and shows the bar. At 100 the bar
     * resets to 0 and hides only when hideProgressBar is set.
     */
    private class WCClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress >= 100) {
                progress.setProgress(0);
                if (hideProgressBar) {
                    progress.setVisibility(GONE);
                }
            } else {
                progress.setProgress(newProgress / 100.);
                progress.setVisibility(VISIBLE);
            }
        }
    }

    public class WView extends WebView {
        public WView(Context context) {
            super(context);
        }

        /**
         * Looks up a public no-argument getContentWidth by reflection and wraps any failure in
         * RuntimeException, which then propagates to callers such as saveState, isRight and
         * restore.
         */
        public int getHtmlContentWidth() {
            try {
                Method m = this.getClass().getMethod("getContentWidth");
                return (Integer) m.invoke(this);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // The raw action is compared against the listed codes, including the two literals, not
            // against a masked action, so only these values count as a finger going down.
            if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_POINTER_1_DOWN || ev.getAction() == MotionEvent.ACTION_POINTER_2_DOWN || ev.getAction() == 261 || ev.getAction() == 517) {
                wasTouched = true;

                // Zoom is enabled only while more than one finger is down.
                if (multiTouchZoom && !buttonsZoom) {
                    if (getPointerCount(ev) > 1) {
                        getSettings().setBuiltInZoomControls(true);
                        getSettings().setSupportZoom(true);
                    } else {
                        getSettings().setBuiltInZoomControls(false);
                        getSettings().setSupportZoom(false);
                    }
                }
            }
            // In buttons-only mode, any event with more than one pointer is consumed, so pinch
            // gestures never reach the WebView.
            if (!multiTouchZoom && buttonsZoom) {
                if (getPointerCount(ev) > 1) {
                    return true;
                }
            }

            return super.onTouchEvent(ev);
        }

        /**
         * Read through reflection. On any failure the count is 1, which turns multi-touch zoom off
         * and lets every event pass.
         */
        private int getPointerCount(MotionEvent e) {
            try {
                Method m = MotionEvent.class.getMethod("getPointerCount");
                return (Integer) m.invoke(e);
            } catch (Exception ex) {
                return 1;
            }
        }

    }


    /**
     * Through reflection, these calls do nothing where WebView lacks the method, and every failure
     * is ignored.
     */
    public void onResume() {
        try {
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(wv, (Object[]) null);
        } catch (Exception ignore) {
        }
    }

    public void onPause() {
        try {
            if (wv != null)
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(wv, (Object[]) null);
        } catch (Exception ignore) {
        }
    }

    /**
     * stateName must name a WebSettings.PluginState constant. If any reflective step fails,
     * including for an unknown name, the fallback enables plugins for every name except OFF.
     */
    public void setPluginState(String stateName) {
        try {
            Class<?> pluginStateC = Class.forName("android.webkit.WebSettings$PluginState");
            Method ps = pluginStateC.getMethod("valueOf", String.class);
            Object pluginState = ps.invoke(null, stateName);
            Class<?> wsClass = wv.getSettings().getClass();
            Method setPluginState = wsClass.getMethod("setPluginState", pluginStateC);
            setPluginState.invoke(wv.getSettings(), pluginState);
        } catch (Exception ex) {
            if (stateName.equals("OFF")) {
                wv.getSettings().setPluginsEnabled(false);
            } else {
                wv.getSettings().setPluginsEnabled(true);
            }
        }
    }

    public View getEmbeddedTitleBar() {
        return titleBar;
    }

    /**
     * The view is inserted at the WebView's index, just above it and below a built-in progress
     * bar. A later call adds another view without removing this one, and the field keeps only the
     * newest.
     */
    public void setEmbeddedTitleBar(View v) {
        titleBar = v;
        // WebView no longer embeds a title bar, so the view goes into this layout above it.
        addView(v, indexOfChild(wv));
    }

    private WebViewMenuListener webViewMenuListener = new WebViewMenuListener();

    /**
     * Every action reads lastSelect's extra. Opening in place goes through openUrl, so the offline
     * prompt applies; external viewing and sharing start platform intents, and copy uses the text
     * ClipboardManager. Returning true marks each click as handled.
     */
    private class WebViewMenuListener implements MenuItem.OnMenuItemClickListener {

        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case ID_OPEN_WEBVIEW:
                    openUrl(lastSelect.getExtra(), null, null);
                    break;
                case ID_OPEN_EXTERNAL:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lastSelect.getExtra()));
                    getContext().startActivity(browserIntent);
                    break;
                case ID_SHOWIMAGE:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(lastSelect.getExtra()));
                    getContext().startActivity(intent);
                    break;
                case ID_COPY:
                    ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(lastSelect.getExtra());
                    break;

                case ID_SAVEIMAGE:
                    pickDirectory();
                    break;
                case ID_SHARE:
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, lastSelect.getExtra());
                    getContext().startActivity(Intent.createChooser(shareIntent, getContext().getString(R.string.send_link)));
                    break;

            }
            return true;
        }
    }

    /**
     * Both delegate to the WebView; clearHistory also changes which items onPrepareOptionsMenu
     * shows.
     */
    public void clearView() {
        wv.clearView();
    }

    public void clearHistory() {
        wv.clearHistory();
    }
}

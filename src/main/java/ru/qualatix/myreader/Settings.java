/*
 * Holds the app's user preferences as plain fields. reRead loads them from the default
 * SharedPreferences, once when the object is built and again each time it is called. Getters
 * return the cached fields without touching storage, so a preference changed elsewhere is seen
 * only after the next reRead. Some setters write the new value back with a synchronous commit, and
 * setMode also broadcasts a mode-change intent. The selected account is cached separately and
 * loaded on demand through ValraZo's data access objects; reRead clears that cache so the next
 * request reloads it.
 */
package ru.qualatix.myreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.qualatix.common.UiUtils;
import ru.qualatix.myreader.enums.ShareLinkTemplate;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.model.NewsView;
import ru.qualatix.myreader.newimpl.Theme;
import ru.qualatix.myreader.settings.MarkReadTask;
import ru.qualatix.myreader.system.SyncService;
import ru.qualatix.widgets.OnlineMode;

public class Settings {
    /**
     * Always the application context, since the constructor converts whatever it receives; it is
     * used for every preference read and write, the theme lookup and the mode broadcast.
     */
    private Context ctx;
    private OnlineMode mode;
    private Theme theme;
    private String pluginState;
    private int displayOrienation;
    private int swipeSensitivity;
    private String swipeUpAction;
    private String swipeDownAction;
    private String swipeLeftAction;
    private String swipeRightAction;
    private NewsView viewToOpen;
    private boolean openCached;
    private boolean fitImages;
    private boolean optimizeForMobiles;
    private boolean justify;
    private boolean bold;
    private boolean dontUseCache;
    private boolean rightHanded;
    private boolean swipeEnabled;
    private boolean scrollEnabled;
    private boolean fullScreen;
    private String buttonsSwitch;
    private boolean fastScroll;
    private boolean volumeSwitch;
    private boolean volumeScroll;    
    private int fontSize;
    private boolean showZoomButtons;
    private boolean enablePinchToZoom;    
    private int feedFontSize;
    private int postNumberFontSize;
    private int catFontSize;
    private int postListFontSize;
    private boolean saveDataToSD;
    private boolean openLinksInBrowser;
    /**
     * The true initializer is overwritten by reRead during construction, so the stored
     * ignore_font_family key (default true) decides the value.
     */
    private boolean ignoreFontFamily = true;
    private boolean ignoreFontSize;
    private boolean ignoreColors;
    private String notificationColor;
    private boolean showNotification;
    private boolean simpleNotification;
    private int volumeScrollValue;
    /**
     * Lazily filled cache: null means not loaded yet or cleared by reRead, which is exactly what
     * isSelectedAccountCached reports.
     */
    private Account selectedAccount;
    private MarkReadTask afterMark;        
    private boolean toListAfterRead;
    private boolean askToMark;
    private boolean postSummary;
    private boolean postThumb;
    private boolean https;
    private ShareLinkTemplate shareLinkTemplate;
    private int padding;
    
    /**
     * Package-private, so only code in this package can create instances; every field is loaded
     * right away, so getters never return the Java defaults.
     */
    Settings(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        reRead();
    }

    /**
     * Reloads all values from the shared preferences.
     * Returns true when the "data to SD" setting has changed.
     */
    public boolean reRead() {
        // Clears the account cache so that getSelectedAccount fetches the account again after a
        // reload.
        selectedAccount = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        askToMark = sp.getBoolean("ask_to_mark", true);
        // DEF marks that no explicit choice was made: honeycomb tablets then get 20 and other
        // devices 0. Any other stored text must parse as an integer, otherwise Integer.valueOf
        // throws NumberFormatException out of reRead.
        String p = sp.getString("article_padding", "DEF");
        if("DEF".equals(p)) {
            padding = UiUtils.isHoneycombTablet(ctx) ? 20 : 0;
        } else {
            padding = Integer.valueOf(p);
        }
        // The stored data_to_sd is compared with the field before the field is overwritten below,
        // and swapping that order would make changed always false. Example: field false and stored
        // true gives true, and a second reRead with the same stored value gives false. On the
        // constructor's call the field starts as false, so a stored true reports a change.
        boolean changed = false; 
        if(sp.getBoolean("data_to_sd", false) != saveDataToSD) {
            changed = true; 
        }
        saveDataToSD = sp.getBoolean("data_to_sd", false);
        // Font sizes, orientation, swipe sensitivity and scroll value are stored as strings and
        // parsed here; a non-numeric string throws NumberFormatException.
        catFontSize = Integer.valueOf(sp.getString("cat_font_size", "20"));
        postNumberFontSize = Integer.valueOf(sp.getString("post_number_font_size", "22"));
        feedFontSize = Integer.valueOf(sp.getString("feed_font_size", "18"));
        fastScroll = sp.getBoolean("fast_scroll", false);        
        rightHanded = sp.getBoolean("buttons_right", true);
        postListFontSize = Integer.valueOf(sp.getString("post_list_font_size", "18"));
        // OnlineMode, NewsView and MarkReadTask are looked up by enum name with no fallback, so an
        // unknown stored name makes valueOf throw IllegalArgumentException. The share template
        // below handles this case differently.
        mode = OnlineMode.valueOf(sp.getString("online_mode", "ONLINE"));
        // The theme is not taken from sp here; Theme.getFromSettings resolves it from the context.
        theme = Theme.getFromSettings(ctx);
        displayOrienation = Integer.valueOf(sp.getString("display_orientation", "5"));
        swipeSensitivity = Integer.parseInt(sp.getString("swipe_sens", "105"));
        viewToOpen = NewsView.valueOf(sp.getString("view_to_open", "RSS"));
        openCached = sp.getBoolean("open_cached", true);
        fitImages = sp.getBoolean("fit_to_page", true);
        optimizeForMobiles = sp.getBoolean("better_mobile_view", true);
        justify = sp.getBoolean("justify_text", false);
        bold = sp.getBoolean("bold_text", false);
        dontUseCache = sp.getBoolean("dont_cache", false);        
        mode = OnlineMode.valueOf(sp.getString("online_mode", "ONLINE"));
        openLinksInBrowser = sp.getBoolean("link_open_browser", false);
        volumeSwitch = sp.getBoolean("volume_change", true);
        swipeEnabled = sp.getBoolean("swipe_enabled", true);
        scrollEnabled = sp.getBoolean("scrolling_enabled", true);        
        // Kept as the raw string with default "true" and not parsed into a boolean.
        buttonsSwitch = sp.getString("buttons_change2", "true");
        volumeScroll = sp.getBoolean("volume_scroll", false);
        volumeScrollValue = Integer.parseInt(sp.getString("scroll_value", "150"));
        showZoomButtons = sp.getBoolean("show_zoom_buttons", false);
        enablePinchToZoom = sp.getBoolean("pinch_to_zoom", true);
        fontSize = Integer.valueOf(sp.getString("post_font_size", "16"));
        fullScreen = sp.getBoolean("fullscreen", false);        
        pluginState = sp.getString("plugin_state", "ON_DEMAND");          
        swipeUpAction = sp.getString("swipe_up_action", "star");
        swipeDownAction = sp.getString("swipe_down_action", "mark");
        swipeLeftAction = sp.getString("swipe_left_action", "next");
        swipeRightAction = sp.getString("swipe_right_action", "prev");
        ignoreFontFamily = sp.getBoolean("ignore_font_family", true);
        // Has no key of its own: the font size flag always equals ignore_font_family.
        ignoreFontSize = ignoreFontFamily;
        ignoreColors = sp.getBoolean("ignore_article_colors", true);
        notificationColor = sp.getString("notification_color", "DEFAULT");
        showNotification = sp.getBoolean("show_notification", true);
        simpleNotification = sp.getBoolean("simple_notification", false);
        
        afterMark = MarkReadTask.valueOf(sp.getString("mark_read", "NONE"));
        toListAfterRead = sp.getBoolean("last_post", true);
        
        postSummary = sp.getBoolean("post_summary", true);
        postThumb = sp.getBoolean("post_thumb", true);
        
        https = sp.getBoolean("https", false);
        
        // Unlike the other enums, a bad or unknown share_method falls back to TEXT_LINK instead of
        // making the reload fail.
        try {
            shareLinkTemplate = ShareLinkTemplate.valueOf(sp.getString("share_method", "TEXT_LINK"));
        } catch (Exception e) {
            shareLinkTemplate = ShareLinkTemplate.TEXT_LINK;
        }
        
        // Runs on every reload, including the one from the constructor, after all fields are set.
        SyncService.initAutoSync();
        // Reports only the data_to_sd change; no other changed key is signalled.
        return changed;
    }    
    

    public boolean isSimpleNotification() {
        return simpleNotification;
    }

    public int getSwipeSensitivity() {
        return swipeSensitivity;
    }

    public NewsView getViewToOpen() {
        return viewToOpen;
    }

    public boolean isFitImages() {
        return fitImages;
    }

    public boolean isOpenCached() {
        return openCached;
    }

    public boolean isOptimizeForMobiles() {
        return optimizeForMobiles;
    }

    public boolean isJustify() {
        return justify;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isOpenLinksInBrowser() {
        return openLinksInBrowser;
    }

    public String getButtonsSwitch() {
        return buttonsSwitch;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public boolean isVolumeSwitch() {
        return volumeSwitch;
    }

    public boolean isVolumeScroll() {
        return volumeScroll;
    }
    
    public boolean isDontUseCache() {
        return dontUseCache;
    }
    
    public boolean isFullScreen() {
        return fullScreen;
    }

    public int getVolumeScrollValue() {
        return volumeScrollValue;
    }

    public int getFontSize() {
        return fontSize;
    }

    public boolean isShowZoomButtons() {
        return showZoomButtons;
    }

    public boolean isEnablePinchToZoom() {
        return enablePinchToZoom;
    }

    public int getDisplayOrienation() {
        return displayOrienation;
    }

    public boolean isSaveDataToSD() {
        return saveDataToSD;
    }

    public int getFeedFontSize() {
        return feedFontSize;
    }

    public int getCatFontSize() {
        return catFontSize;
    }

    public int getPostNumberFontSize() {
        return postNumberFontSize;
    }
    
    public boolean isFastScroll() {
        return fastScroll;
    }

    public boolean isRightHanded() {
        return rightHanded;
    }

    public int getPostListFontSize() {
        return postListFontSize;
    }

    public OnlineMode getMode() {
        return mode;
    }
    
    /**
     * Updates the cached field, commits online_mode synchronously, then broadcasts
     * Intents.modeChangeIntent. Because commit finishes before the broadcast, a receiver that
     * reads preferences sees the new mode. The stored string is mode.name(), the form reRead
     * passes back to valueOf.
     */
    public void setMode(OnlineMode mode) {
        this.mode = mode;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("online_mode", mode.name());
        edit.commit();
        ctx.sendBroadcast(Intents.modeChangeIntent);
    }

    public Theme getTheme() {
        return theme;
    }

    /**
     * Persists theme.name() under post_theme with a synchronous commit; unlike setMode it sends no
     * broadcast.
     */
    public void setTheme(Theme theme) {
        this.theme = theme;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("post_theme", theme.name());
        edit.commit();        
    }

    public String getPluginState() {
        return pluginState;
    }    
    
    public String getSwipeUpAction() {
        return swipeUpAction;
    }
    
    public String getSwipeDownAction() {
        return swipeDownAction;
    }
    
    public String getSwipeLeftAction() {
        return swipeLeftAction;
    }
    
    public String getSwipeRightAction() {
        return swipeRightAction;
    }

    public boolean isIgnoreFontFamily() {
        return ignoreFontFamily;
    }

    public boolean isIgnoreColors() {
        return ignoreColors;
    }

    public boolean isIgnoreFontSize() {
        return ignoreFontSize;
    }

    /**
     * Keeps the cached field and the fit_to_page key in step, so the next reRead loads the same
     * value.
     */
    public void setFitImages(boolean fitImages) {
        this.fitImages = fitImages;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("fit_to_page", fitImages);
        edit.commit();           
    }

    /**
     * Updates the field as well as data_to_sd, so the next reRead finds no difference and returns
     * false for this change.
     */
    public void setSaveDataToSD(boolean saveDataToSD) {
        this.saveDataToSD = saveDataToSD;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("data_to_sd", saveDataToSD);
        edit.commit();         
    }      

    public String getNotificationColor() {
        return notificationColor;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    /**
     * Loads from the read DAO on first use and caches the result. If that lookup returns null, the
     * cache stays empty and the next call queries again.
     */
    public Account getSelectedAccount() {
        if(selectedAccount == null) {
            selectedAccount = ValraZo.getReadDao().getSelectedAccount();
        }
        return selectedAccount;
    }

    /**
     * Writes the selection through the write DAO, then reads it back through the read DAO, so the
     * cache holds what was stored and not just the id.
     */
    public void setSelectedAccountId(long id) {
        ValraZo.getWriteDao().setSelectedAccount(id);
        selectedAccount = ValraZo.getReadDao().getSelectedAccount();
    }
    
    /**
     * Refreshes the cache without changing the stored selection.
     */
    public void reloadSelectedAccount() {
        selectedAccount = ValraZo.getReadDao().getSelectedAccount();
    }

    /**
     * True only after an account has been loaded and before the next reRead clears it; this call
     * never triggers a load.
     */
    public boolean isSelectedAccountCached() {
        return selectedAccount != null;
    }

    /**
     * Triggers the lazy load; 0 stands for no selected account.
     */
    public long getSelectedAccountId() {
        Account selectedAccount = getSelectedAccount();
        return selectedAccount != null ? selectedAccount.id : 0;
    }

    public MarkReadTask getAfterMark() {
        return afterMark;
    }

    public boolean isToListAfterRead() {
        return toListAfterRead;
    }

    public boolean isAskToMark() {
        return askToMark;
    }

    public boolean isPostSummary() {
        return postSummary;
    }

    /**
     * Changes only the cached value and writes nothing, so the next reRead restores the
     * post_summary key (default true).
     */
    public void setPostSummary(boolean postSummary) {
        this.postSummary = postSummary;
    }

    public boolean isPostThumb() {
        return postThumb;
    }

    /**
     * Like setPostSummary, this stays in memory only and is replaced from post_thumb on the next
     * reRead.
     */
    public void setPostThumb(boolean postThumb) {
        this.postThumb = postThumb;
    }

    public boolean isHttps() {
        return https;
    }

    public String getProtocol() {
        return https ? "https://" : "http://"; 
    }

    public ShareLinkTemplate getShareLinkTemplate() {
        return shareLinkTemplate;
    }

    public int getPadding() {
        return padding;
    }    
}

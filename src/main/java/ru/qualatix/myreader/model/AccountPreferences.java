/*
 * Immutable snapshot of one account's sync and download settings, built in one call and read
 * through public final fields.
 */
package ru.qualatix.myreader.model;

import ru.qualatix.myreader.mobilizers.Mobilizers;

public final class AccountPreferences {
    public final int maxUnreadPosts;
    public final int maxPostAge;
    public final boolean autoSync;
    /**
     * autoSyncTime, and likewise minSyncTime and maxContentNumber, are stored unchanged, with no
     * range check applied here.
     */
    public final int autoSyncTime;
    public final boolean autoSyncWifiOnly;
    public final boolean autoSyncWifiConnected;
    public final boolean loadContent;
    public final boolean loadContentWifiOnly;
    public final int maxContentNumber;
    public final boolean loadContentUnread;
    public final boolean loadImages;
    public final boolean loadVideo;
    public final boolean loadAudio;
    public final boolean doNotSyncTooOften;
    public final int minSyncTime;
    public final boolean syncAtStartup;
    public final boolean loadStarred;
    public final boolean keepStarred;
    public final Mobilizers mobilizer;
    public final boolean pro;

    /**
     * Parameters do not follow field order: loadImages comes seventh, loadContent sixteenth, pro
     * nineteenth and mobilizer last. Callers must therefore match this signature position by
     * position, since swapped booleans or ints compile without error and silently set the wrong
     * setting.
     */
    public AccountPreferences(int maxUnreadPosts, int maxPostAge, boolean autoSync, int autoSyncTime, boolean autoSyncWifiOnly, boolean autoSyncWifiConnected, boolean loadImages, boolean loadContentWifiOnly, int maxContentNumber, boolean loadContentUnread, boolean doNotSyncTooOften, int minSyncTime, boolean syncAtStartup, boolean loadStarred, boolean keepStarred, boolean loadContent, boolean loadVideo, boolean loadAudio, boolean pro, Mobilizers mobilizer) {
        this.maxUnreadPosts = maxUnreadPosts;
        this.maxPostAge = maxPostAge;
        this.keepStarred = keepStarred;
        this.autoSync = autoSync;
        this.autoSyncTime = autoSyncTime;
        this.autoSyncWifiOnly = autoSyncWifiOnly;
        this.autoSyncWifiConnected = autoSyncWifiConnected;
        this.loadImages = loadImages;
        this.loadContentWifiOnly = loadContentWifiOnly;
        this.maxContentNumber = maxContentNumber;
        this.loadContentUnread = loadContentUnread;
        this.loadContent = loadContent;
        this.loadAudio = loadAudio;
        this.loadVideo = loadVideo;
        this.doNotSyncTooOften = doNotSyncTooOften;
        this.minSyncTime = minSyncTime;
        this.syncAtStartup = syncAtStartup;
        this.loadStarred = loadStarred;
        this.pro = pro;
        this.mobilizer = mobilizer;
    }
}

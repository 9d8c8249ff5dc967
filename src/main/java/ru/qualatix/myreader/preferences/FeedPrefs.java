/*
 * Immutable value holding one feed's settings; the read DAO returns it and FeedPreferences copies
 * it field by field into the default preferences. Every field is final and set once in the
 * constructor. No argument is checked, so a null view or mobilizer fails only where its name() is
 * read.
 */
package ru.qualatix.myreader.preferences;

import ru.qualatix.myreader.mobilizers.Mobilizers;
import ru.qualatix.myreader.model.NewsView;

public final class FeedPrefs {

    public final boolean custom;
    public final NewsView view;
    public final boolean openCached;
    public final boolean loadContent;
    public final boolean loadImages;
    public final boolean loadAudio;
    public final boolean loadVideo;
    public final Mobilizers mobilizer;

    public FeedPrefs(boolean custom, NewsView view, boolean openCached, boolean loadContent, boolean loadImages, boolean loadAudio, boolean loadVideo, Mobilizers mobilizer) {
        this.custom = custom;
        this.view = view;
        this.openCached = openCached;
        this.loadContent = loadContent;
        this.loadImages = loadImages;
        this.loadAudio = loadAudio;
        this.loadVideo = loadVideo;
        this.mobilizer = mobilizer;
    }
}

/*
 * Post record built three ways: from parsed feed data with categories and dates, as a bare
 * id/googleId/feedId reference, or from stored columns carrying read, star, share, like and
 * download states. Fields a constructor does not supply are set to null or 0. The read, starred,
 * shared, liked and broadcast checks and getUserLabels scan the categories list, by suffix or by
 * pattern. They therefore need a post built by the first constructor, because the other two leave
 * categories null.
 */
package ru.qualatix.myreader.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.qualatix.myreader.mobilizers.Mobilizers;

public final class Post implements Serializable {

    /**
     * Matches "user/", then any run of digits (even none), then "/label/" and the rest. So
     * "user/123/label/tech" matches, but "user/-/label/tech" does not, because "-" is not a digit.
     */
    public static final Pattern tagPattern = Pattern.compile("user/\\d*/label/(.*)");
    /**
     * Set only by the third constructor; the other two leave it null.
     */
    public final Mobilizers mobilizer;

    /**
     * Not final, unlike most fields, so it can be assigned after construction.
     */
    public long id;
    public final String baseLink;
    public final String googleId;
    public final String title;
    public final String feedId;
    public final String feedTitle;
    public final Date published;
    public final Date updated;
    public final String link;
    public final String via;
    public final String summary;
    public final String author;
    public final long crawl;
    public final List<String> categories;
    public final int likingUsers;
    public final String enclosureLink;
    public final String enclosureType;
    public final int status;
    public final int starStatus;
    public final int shareStatus;
    public final int likeStatus;
    public final int downStatus;
    public final int contentStatus;
    public final int enclosureStatus;
    public final int enclosureTypeI;
    public final int customSettings;
    public final DownloadContent loadContent;
    public final int loadAudio;
    public final int loadVideo;
    public final int loadCached;
    public final NewsView viewToOpen;

    /**
     * Status fields, load settings, viewToOpen and mobilizer all start at 0 or null here.
     */
    public Post(long id, String googleId, String title, String feedId, String feedTitle, Date published, Date updated, String link, String via, String summary, String author, long crawl, List<String> categories, int likingUsers, String enclosureLink, String enclosureType, String baseLink) {
        this.mobilizer = null;
        this.id = id;
        this.baseLink = baseLink;
        this.googleId = googleId;
        this.title = title;
        this.feedId = feedId;
        this.feedTitle = feedTitle;
        this.published = published;
        this.updated = updated;
        this.link = link;
        this.via = via;
        this.summary = summary;
        this.author = author;
        this.crawl = crawl;
        this.categories = categories;
        this.likingUsers = likingUsers;
        this.enclosureLink = enclosureLink;
        this.enclosureType = enclosureType;

        this.status = 0;
        this.starStatus = 0;
        this.shareStatus = 0;
        this.likeStatus = 0;
        this.downStatus = 0;
        this.contentStatus = 0;
        this.enclosureStatus = 0;
        this.enclosureTypeI = 0;
        this.customSettings = 0;
        this.loadContent = null;
        this.loadAudio = 0;
        this.loadVideo = 0;
        this.loadCached = 0;
        this.viewToOpen = null;
    }

    /**
     * Reference-only post: apart from its three arguments, every field is null or 0.
     */
    public Post(long id, String googleId, String feedId) {
        this.mobilizer = null;
        this.id = id;
        this.baseLink = null;
        this.googleId = googleId;
        this.title = null;
        this.feedId = feedId;
        this.feedTitle = null;
        this.published = null;
        this.updated = null;
        this.link = null;
        this.via = null;
        this.summary = null;
        this.author = null;
        this.crawl = 0;
        this.categories = null;
        this.likingUsers = 0;
        this.enclosureLink = null;
        this.enclosureType = null;
        this.enclosureTypeI = 0;
        this.status = 0;
        this.starStatus = 0;
        this.shareStatus = 0;
        this.likeStatus = 0;
        this.downStatus = 0;
        this.contentStatus = 0;
        this.enclosureStatus = 0;
        this.customSettings = 0;
        this.loadContent = null;
        this.loadAudio = 0;
        this.loadVideo = 0;
        this.loadCached = 0;
        this.viewToOpen = null;
    }

    /**
     * The feed argument fills feedTitle while feedId stays null. published is read as epoch
     * milliseconds. enclosureType is the int code and enclosureTypeS the text type.
     */
    public Post(long id, String feed, String title, String summary, long published, int status, int starStatus, int shareStatus, int downStatus, int contentStatus, int enclosureStatus, String link, String author, int likeStatus, String via, int likingUsers, String googleId, String enclosureLink, int enclosureType, String enclosureTypeS, int customSettings, String loadContent, int loadCached, String viewToOpen, int loadAudio, int loadVideo, Mobilizers mobilizer) {
        this.mobilizer = mobilizer;
        this.id = id;
        this.baseLink = null;
        this.googleId = googleId;
        this.title = title;
        this.feedId = null;
        this.feedTitle = feed;
        this.published = new Date(published);
        this.updated = null;
        this.link = link;
        this.via = via;
        this.summary = summary;
        this.author = author;
        this.crawl = 0;
        this.categories = null;
        this.likingUsers = likingUsers;
        this.enclosureLink = enclosureLink;
        this.enclosureType = enclosureTypeS;
        this.enclosureTypeI = enclosureType;
        this.status = status;
        this.starStatus = starStatus;
        this.shareStatus = shareStatus;
        this.likeStatus = likeStatus;
        this.downStatus = downStatus;
        this.contentStatus = contentStatus;
        this.enclosureStatus = enclosureStatus;
        this.customSettings = customSettings;
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // null, so stored loadContent and viewToOpen must be exact constant names.
        this.loadContent = DownloadContent.valueOf(loadContent);
        this.loadAudio = loadAudio;
        this.loadVideo = loadVideo;
        this.loadCached = loadCached;
        this.viewToOpen = NewsView.valueOf(viewToOpen);
    }

    /**
     * kept-unread overrides read: categories ending in "/read" and in "/kept-unread" together give
     * false.
     */
    public boolean isRead() {
        return containsTag("/read") && !containsTag("/kept-unread");
    }

    public boolean isStarred() {
        return containsTag("/starred");
    }

    /**
     * Suffix match: ".../com.google/broadcast-friends" does not end with "/broadcast", so it
     * counts for isBroadcast but not for isShared.
     */
    public boolean isShared() {
        return containsTag("/broadcast");
    }

    public boolean isLiked() {
        return containsTag("/like");
    }

    public boolean isBroadcast() {
        return containsTag("/state/com.google/broadcast-friends");
    }

    /**
     * Returns each matching category string in full, not the captured label part. The list is
     * sized for the case where every category matches.
     */
    public List<String> getUserLabels() {
        List<String> labels = new ArrayList<String>(categories.size());
        Matcher m;
        for (String category : categories) {
            m = tagPattern.matcher(category);
            if (m.matches()) {
                labels.add(category);
            }
        }
        return labels;
    }

    /**
     * Linear scan that stops at the first category ending with tagEnd; an empty list gives false
     * and a null list throws.
     */
    public boolean containsTag(String tagEnd) {
        for (String category : categories) {
            if (category.endsWith(tagEnd)) {
                return true;
            }
        }
        return false;
    }
}

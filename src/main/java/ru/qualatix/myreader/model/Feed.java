/*
 * Feed record identified by a numeric id and a feedId string. Its two constructors differ in
 * whether they fill categories or baseLink, leaving the other empty or null.
 */
package ru.qualatix.myreader.model;

import java.util.Collections;
import java.util.List;

public final class Feed implements HasId {
    public long id;
    public final String feedId;
    public final String title;
    public final List<Cat> categories;
    public final String baseLink;

    public Feed(long id, String feedId, String title, String baseLink) {
        this.id = id;
        this.feedId = feedId;
        this.title = title;
        // An immutable empty list, so callers can iterate without a null check.
        this.categories = Collections.emptyList();
        this.baseLink = baseLink;
    }

    public Feed(long id, String feedId, String title, List<Cat> categories) {
        this.id = id;
        this.feedId = feedId;
        this.title = title;
        this.categories = categories;
        this.baseLink = null;
    }

    /**
     * Equality uses only id, feedId and title; categories and baseLink are ignored, and a null
     * feedId or title throws.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Feed feed = (Feed) o;

        if (id != feed.id) return false;
        if (!feedId.equals(feed.feedId)) return false;
        if (!title.equals(feed.title)) return false;

        return true;
    }

    /**
     * Because id is not final, changing it after a Feed is used as a hash set member or map key
     * loses it there.
     */
    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + feedId.hashCode();
        result = 31 * result + title.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return title + "[" + feedId + "]";
    }

    @Override
    public String getId() {
        return feedId;
    }
}

package ru.qualatix.myreader.model;

import java.util.SortedSet;

/**
 * A category (label). Identified through getId by the string catId, not the numeric id.
 */
public final class Cat implements HasId {
    public long id;
    public final String catId;
    public final String label;
    /**
     * Null until the DAO collects the category's feeds.
     */
    public SortedSet<Feed> feeds;

    public Cat(long id, String catId, String label) {
        this.id = id;
        this.catId = catId;
        this.label = label;
    }

    @Override
    public String getId() {
        return catId;
    }
}

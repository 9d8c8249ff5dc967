/*
 * Immutable value object carrying one feed's id, label, update time, counters, type and base link
 * for list adapters; all fields are public and final, so any changed count needs a new instance.
 */
package ru.qualatix.myreader.model.adapters;

public class FeedItem {
    public final long id;

    public final String label;

    public final long updated;

    public final int unread;

    public final String baseLink;

    public final int total;

    public final int starred;

    public final int shared;

    public final String type;

    /**
     * Arguments are not in field order: baseLink comes last, after type, so callers must match
     * this signature and not the field list.
     */
    public FeedItem(long id, String label, long updated, int unread, int total, int starred, int shared,
                    String type, String baseLink) {
        this.id = id;
        this.label = label;
        this.updated = updated;
        this.unread = unread;
        this.total = total;
        this.starred = starred;
        this.shared = shared;
        this.type = type;
        this.baseLink = baseLink;
    }
}

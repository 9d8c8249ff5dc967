package ru.qualatix.myreader.model;

/**
 * A feed or a category, keyed by its server-side string id when sorting.
 */
public interface HasId {
    String getId();
}

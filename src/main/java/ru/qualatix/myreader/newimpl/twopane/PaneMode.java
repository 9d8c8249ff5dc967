package ru.qualatix.myreader.newimpl.twopane;

/**
 * What TwoPanesActivity shows: the feed tree and the post list, or the post pane.
 */
public enum PaneMode
{
    FEEDS,
    POSTS
}

/*
 * Pairs a list of posts with a continuation string, both kept exactly as passed.
 */
package ru.qualatix.myreader.model;

import java.util.List;

public final class AtomResult {
    public final String continuation;
    public final List<Post> entries;

    public AtomResult(String continuation, List<Post> entries) {
        this.continuation = continuation;
        this.entries = entries;
    }
}

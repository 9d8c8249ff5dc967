/*
 * Parses a slash-separated reader URL into an immutable ReaderUrl holding the post id, view type,
 * image status and mobilizer, reading fixed positions after the first segment.
 */
package ru.qualatix.myreader.text;

import ru.qualatix.myreader.mobilizers.Mobilizers;

public final class UrlParser {
    public static enum ViewType {
        RSS, WEB, WEB_SOURCE
    };

    public static class ReaderUrl {
        public final long postId;
        public final ViewType viewType;
        public final int imageStatus;
        public final Mobilizers mobilizer;

        public ReaderUrl(long postId, ViewType viewType, int imageStatus, Mobilizers mobilizer) {
            this.postId = postId;
            this.viewType = viewType;
            this.imageStatus = imageStatus;
            this.mobilizer = mobilizer;
        }
    }

    /**
     * Segments are read by position after splitting on "/": index 1 is the ViewType name, 2 the
     * post id, 3 the image status, 4 the Mobilizers name, so "x/RSS/42/1/<mobilizer>" gives post
     * 42, RSS, status 1. Fewer than five segments, a non-numeric id or status, or an unknown enum
     * name throws.
     */
    public static ReaderUrl parse(String url) {
        String[] params = url.split("/");

        return new ReaderUrl(Long.valueOf(params[2]), ViewType.valueOf(params[1]),
                Integer.valueOf(params[3]), Mobilizers.valueOf(params[4]));
    }
}

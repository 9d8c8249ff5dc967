/*
 * Decodes the slash-separated paths served by the local HTTP server into a ReaderUrl.
 */
package ru.valrazo.text;

import ru.qualatix.myreader.mobilizers.Mobilizers;

public final class UrlParser {
	/**
	 * A leading slash leaves an empty s[0], so the path reads
	 * /view/postId/imageStatus/mobilizer/full; "/RSS/42/1/…" gives RSS, post 42, image status 1,
	 * and short or malformed paths throw.
	 */
	public static ReaderUrl parse(final String url) {
		final String[] s = url.split("/");
		return new ReaderUrl(Long.valueOf(s[2]), ViewType.valueOf(s[1]), Integer.valueOf(s[3]), Mobilizers.valueOf(s[4]), Boolean.parseBoolean(s[5]));
	}

	public enum ViewType {
		RSS, WEB, WEB_SOURCE, CACHED
	}

	public static class ReaderUrl {
		public final long postId;
		public final ViewType viewType;
		public final int imageStatus;
		public final Mobilizers mobilizer;
		public final boolean full;

		public ReaderUrl(long postId, ViewType viewType, int imageStatus, Mobilizers mobilizer, boolean full) {
			this.postId = postId;
			this.viewType = viewType;
			this.imageStatus = imageStatus;
			this.mobilizer = mobilizer;
			this.full = full;
		}
	}
}

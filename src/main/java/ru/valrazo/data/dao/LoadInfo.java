/*
 * Immutable record of one load, whose crawl value is read as epoch milliseconds.
 */
package ru.valrazo.data.dao;

import java.util.Date;

public final class LoadInfo {
	public final long id;
	public final long crawl;
	public final String continuation;
	public final StreamInfo stream;

	public LoadInfo(long id, long crawl, String continuation, StreamInfo stream) {
		this.id = id;
		this.crawl = crawl;
		this.continuation = continuation;
		this.stream = stream;
	}

	@Override
	public String toString() {
		// Formats crawl through Date, so it prints in the device's default time zone.
		return "#" + id + "; time=" + new Date(crawl) + "; continuation=" + continuation;
	}
}

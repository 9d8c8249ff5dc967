/*
 * Immutable pair of the crawl value and continuation string an insert returns.
 */
package ru.valrazo.data.dao;

public final class InsertResult {
	public final long crawl;
	public final String continuation;

	public InsertResult(long crawl, String continuation) {
		this.crawl = crawl;
		this.continuation = continuation;
	}
}

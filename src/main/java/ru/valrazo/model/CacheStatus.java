/*
 * Cache state with its stored integer code.
 */
package ru.valrazo.model;

public enum CacheStatus {
	NONE(0),
	CACHED(3),
	ERROR(-1);

	public final int sql;

	CacheStatus(int sql) {
		this.sql = sql;
	}

	/**
	 * Any negative gives ERROR; any positive, not only 3, gives CACHED.
	 */
	public static CacheStatus parse(int sql) {
		return sql == 0 ? NONE : sql < 0 ? ERROR : CACHED;
	}
}

/*
 * Serializable account record whose id stays writable while the other fields are fixed at
 * construction.
 */
package ru.qualatix.myreader.model;

import java.io.Serializable;

public final class Account implements Serializable {
    public long id;
    public final String label;
    public final String auth;
	public final long lastUpdated;
    public final int source;

    public Account(long id, String auth, String label, long lastUpdated, int source) {
        this.id = id;
        this.auth = auth;
		this.lastUpdated = lastUpdated;
        this.source = source;
        if (!label.contains("@")) label = label + "@gmail.com";
        this.label = label;
    }
}

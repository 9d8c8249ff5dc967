/*
 * Holds a SQL column list and the index of each column in it, so cursor reads use names instead of
 * positions.
 */
package ru.qualatix.myreader.queries;

public final class Posts {

	public interface DownloadContentQuery {
		static final String PROJECTION =
			" p._id, f.custom_settings, f.load_content, f.mobilizer ";
		static final int _ID = 0;
		static final int CUSTOM_SETTINGS = 1;
		static final int LOAD_CONTENT = 2;
		static final int MOBILIZER = 3;
	}

}

/*
 * Returns the text after the last '/', or the whole path when it has none.
 */
package ru.qualatix.common;

public class UrlTools {

	public static String getLastPathSegment(String path) {
		int idx = path.lastIndexOf("/");
		return idx!=-1?path.substring(idx+1):path;
	}

}

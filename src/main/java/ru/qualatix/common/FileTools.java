package ru.qualatix.common;

import java.io.File;

public class FileTools {

	/**
	 * Deletes a directory with everything in it, or a plain file.
	 */
	public static void deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		dir.delete();
	}
}

/*
 * Naming helpers for post data on external storage: a per-post folder under a fixed directory, and
 * file names built from an MD5 hex digest of a URL plus a cleaned tail of its last path segment.
 * The directory is resolved once, when the class loads.
 */
package ru.qualatix.common;

import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PostTools {
	public static final String BASE_FILE_URI = "content://ru.qualatix.file";

	static File sdHome = new File(Environment.getExternalStorageDirectory(), "ValraZo");
	
	public static boolean isPartText(StringBuilder summary, String link){
		// A null summary counts as containing the link.
		return summary==null || summary.indexOf(link) != -1;
	}
	
	
	public static File getSdHome(){
		return sdHome;
	}
	
	public static String getPostSdFolder(long postId){
		return sdHome.getAbsolutePath() + "/" + postId ;
	}
	
	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();

		for (byte b : data) {
			// The byte is sign-extended to int, so the mask keeps only the high nibble; e.g. 0xA3
			// gives 'a', then '3' on the second pass.
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9 )
								? (char) ('0' + halfbyte)
								: (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	public static String MD5(String text)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md;
		md = MessageDigest.getInstance("MD5");
		// ISO-8859-1 encodes one byte per char, so text.length() equals the byte count.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] md5hash = md.digest();
		return convertToHex(md5hash);
	}

	public static String getFileName(URL url) {
		String fileName = url.getFile();
		int index = fileName.lastIndexOf("/");
		if (index>=0) fileName = fileName.substring(index+1);
		int idx1 = fileName.indexOf("?");
		int idx2 = fileName.indexOf("&");
		// Cuts at whichever of '?' or '&' comes first; e.g. '/dir/a:b.jpg?x=1' gives 'a:b.jpg',
		// then 'a_b.jpg' after the replacement below, and an empty result becomes 'empty'.
		int end = Math.min(idx1==-1?Integer.MAX_VALUE:idx1, idx2==-1?Integer.MAX_VALUE:idx2);
		if (end != Integer.MAX_VALUE) fileName = fileName.substring(0, end);
		
		fileName = fileName.replaceAll("[\\*\\\\%:|\"<>'+;]", "_");
		
		return fileName != null && fileName.length() != 0 ? fileName : "empty";
	}
	
	private static String last(String test, int num) {
		return test.length() > num?test.substring(test.length()-num):test;
	}

	/**
	 * ver 1 gives the hash alone, 2 appends the full file name, and 3 and -1 append at most its
	 * last 50 chars; any other ver, or any exception such as a malformed URL, gives null.
	 */
	public static String getFileName(String url, int ver) throws NoSuchAlgorithmException, UnsupportedEncodingException, MalformedURLException {
		try {
			switch (ver) {
				case 1:
					return MD5(url);
				case 2:
					return MD5(url) + "_" + getFileName(new URL(url)) ;
				case -1:
				case 3:
					return MD5(url) + "_" + last(getFileName(new URL(url)), 50);
			}
		} catch (Exception e) {
		}
		return null;
	}
}

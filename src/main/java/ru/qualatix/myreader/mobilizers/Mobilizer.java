package ru.qualatix.myreader.mobilizers;

import java.io.IOException;

import org.apache.http.client.HttpClient;

/**
 * Loads the text of a web page one part at a time.
 */
public interface Mobilizer {

	/**
	 * Loads the first part of pageUrl when previous is null, else the part at
	 * previous.nextPageUrl. An IOException lets the caller try again.
	 */
	MobilizedContent loadPart(HttpClient client, String pageUrl, MobilizedContent previous) throws IOException;
}

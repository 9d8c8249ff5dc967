package ru.qualatix.myreader.mobilizers;

/**
 * One loaded part of a page.
 */
public final class MobilizedContent {
	/**
	 * HTML of this part: a body fragment when headerFooter is true, else a complete document.
	 */
	public final StringBuilder content;

	/**
	 * Address that relative links in content resolve against.
	 */
	public final String baseUrl;

	/**
	 * Page of the next part, or null when this part is the last.
	 */
	public final String nextPageUrl;

	/**
	 * True when the caller must wrap content in its own header and footer.
	 */
	public final boolean headerFooter;

	MobilizedContent(StringBuilder content, String baseUrl, String nextPageUrl, boolean headerFooter) {
		this.content = content;
		this.baseUrl = baseUrl;
		this.nextPageUrl = nextPageUrl;
		this.headerFooter = headerFooter;
	}
}

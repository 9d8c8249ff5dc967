package ru.qualatix.myreader.mobilizers;

/**
 * Full-text services a post's page can be opened through. Names are stored in preferences and in
 * feed.mobilizer, so they must not change.
 */
public enum Mobilizers {
	/**
	 * Instapaper's text view. Address from the system property
	 * ru.qualatix.myreader.mobilizer.instapaper, see ServiceMobilizer for the request.
	 */
	INSTAPAPER(new ServiceMobilizer("ru.qualatix.myreader.mobilizer.instapaper", "https://www.instapaper.com/text")),

	/**
	 * Google's mobilizer. Address from the system property ru.qualatix.myreader.mobilizer.google.
	 */
	GOOGLE(new ServiceMobilizer("ru.qualatix.myreader.mobilizer.google", "http://www.google.com/gwt/x")),

	/**
	 * The page itself, loaded as a complete document.
	 */
	ORIGINAL(new OriginalMobilizer());

	private final Mobilizer mobilizer;

	private Mobilizers(Mobilizer mobilizer) {
		this.mobilizer = mobilizer;
	}

	public static Mobilizer get(Mobilizers m) {
		return m.mobilizer;
	}
}

package ru.qualatix.myreader.mobilizers;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;

/**
 * A full-text service over HTTP. Wire format:
 * <ul>
 * <li>request: {@code GET <base>?u=<page url, URL-encoded as UTF-8>} ({@code &u=} when base
 * already has a query). base is the system property named at construction, read on each request,
 * else the service's public address;</li>
 * <li>answer: status 200 and an HTML body fragment with the readable text of the page. If a whole
 * document comes back, the inside of its body element is taken;</li>
 * <li>next page: when the article goes on, the fragment holds one anchor
 * {@code <a rel="next" href="NEXT">...</a>}, NEXT being the next page of the article itself
 * (absolute, or relative to the page). The anchor is cut from the text, and the next part is asked
 * for in the same way with NEXT as u.</li>
 * </ul>
 * Any other status is an IOException.
 */
final class ServiceMobilizer implements Mobilizer {
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body>|\\z)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern NEXT_LINK = Pattern.compile("<a\\b([^>]*\\brel\\s*=\\s*[\"']?next\\b[^>]*)>.*?</a\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern HREF = Pattern.compile("\\bhref\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

	private final String property;
	private final String defaultBase;

	ServiceMobilizer(String property, String defaultBase) {
		this.property = property;
		this.defaultBase = defaultBase;
	}

	public MobilizedContent loadPart(HttpClient client, String pageUrl, MobilizedContent previous) throws IOException {
		final String page = previous == null ? pageUrl : previous.nextPageUrl;
		final String base = System.getProperty(property, defaultBase);
		String html = OriginalMobilizer.get(client, base + (base.indexOf('?') == -1 ? "?" : "&") + "u=" + URLEncoder.encode(page, "UTF-8"));

		Matcher body = BODY.matcher(html);
		if (body.find()) {
			html = body.group(1);
		}

		StringBuilder content = new StringBuilder(html);
		String next = null;
		Matcher link = NEXT_LINK.matcher(html);
		if (link.find()) {
			Matcher href = HREF.matcher(link.group(1));
			if (href.find()) {
				next = new URL(new URL(page), href.group(1).replace("&amp;", "&")).toString();
			}
			content.delete(link.start(), link.end());
		}

		// Relative links of the text resolve against the article page, not the service.
		return new MobilizedContent(content, page, next, true);
	}
}

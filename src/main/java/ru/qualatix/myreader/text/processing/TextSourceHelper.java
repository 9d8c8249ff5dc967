/*
 * Produces reader HTML for a post from three sources: the stored RSS body, a cached post.html in
 * the post's folder, or pages fetched through a mobilizer. The RSS and cache paths return builders
 * after running TextProcessor; the mobilizer paths stream page after page to an OutputStream,
 * fetching each next page from the previous one. One HTTP client is shared between calls through a
 * weak reference.
 */
package ru.qualatix.myreader.text.processing;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import org.apache.http.client.HttpClient;

import ru.qualatix.common.HttpTools;
import ru.qualatix.common.PostTools;
import ru.qualatix.common.StreamTools;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.db.DataDescriptor;
import ru.qualatix.myreader.mobilizers.MobilizedContent;
import ru.qualatix.myreader.mobilizers.Mobilizer;
import ru.qualatix.myreader.mobilizers.Mobilizers;
import ru.qualatix.myreader.model.Post;

public final class TextSourceHelper {
	public static final String TAG = "ValraZo/TextSourceHelper";

	/**
	 * Weakly held so an unused client can be collected; getClient creates a new one when it is
	 * gone.
	 */
	private static WeakReference<HttpClient> client;

	/**
	 * Reads the post body from the path DataDescriptor gives; any error is rethrown unchecked and
	 * the stream is closed in finally.
	 */
	public static StringBuilder getRss(long postId) {
		FileInputStream fis = null;

		try {
			try {
				String file = DataDescriptor.getCurrent().getPostFile(postId);
				fis = new FileInputStream(file);

				return StreamTools.readToBuilder(fis, file.length());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} finally {
			StreamTools.close(fis);
		}
	}

	/**
	 * Reads post.html from the post's folder, with the same error and closing handling as getRss.
	 */
	public static StringBuilder getCached(long postId) {
		FileInputStream fis = null;

		try {
			try {
				File result = new File(PostTools.getPostSdFolder(postId), "post.html");
				fis = new FileInputStream(result);

				return StreamTools.readToBuilder(fis, result.length());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		} finally {
			StreamTools.close(fis);
		}
	}

	/**
	 * The processed body is wrapped in the themed header, with a fixed local base URL, and the
	 * footer.
	 */
	public static StringBuilder getRssContent(long postId, int imageStatus) {
		StringBuilder sb = getRss(postId);
		TextProcessor.process(sb, postId, imageStatus);

		StringBuilder result = new StringBuilder();
		result.append(TextProcessor.header(TextSettings.justify, TextSettings.bold, TextSettings.css, "http://127.0.0.1/rss.html")).append(sb).append(TextProcessor.HTML_FOOTER);

		return result;
	}

	/**
	 * The first "$STYLE$" in the cached page, such as the one simpleHeader leaves, becomes the
	 * current theme CSS; pages without it are returned unchanged.
	 */
	public static StringBuilder getCacheContent(long postId, int imageStatus) {
		StringBuilder sb = getCached(postId);
		TextProcessor.process(sb, postId, imageStatus);

		String theme = TextProcessor.processTheme(TextSettings.justify, TextSettings.bold, TextSettings.css);
		int idx = sb.indexOf("$STYLE$");
		if (idx != -1) {
			sb.replace(idx, idx+"$STYLE$".length(), theme);
		}

		return sb;
	}

	/**
	 * Synchronized so concurrent callers do not each create and store a client.
	 */
	private static synchronized HttpClient getClient() {
		HttpClient result = client != null ? client.get() : null;

		if (result == null) {
			Log.d("ValraZo/HttpClient", "New HttpClient created");
			result = HttpTools.newThreadSafeClient();
			client = new WeakReference<HttpClient>(result);
		}

		return result;
	}

	/**
	 * Writes the themed header once, from the first loaded part's base URL, then each part
	 * processed with imageStatus 0 so sources stay unchanged, then the footer.
	 */
	public static void writeMobilizedContent(OutputStream out, long postId, Mobilizers mob) throws IOException {
		Mobilizer m = Mobilizers.get(mob);
		boolean first = true;
		Post post = ValraZo.getReadDao().getPost(postId);

		MobilizedContent prev = null;
		// Loops until a part has no nextPageUrl or loadPart returns null; prev is passed back so
		// loadPart can continue from it.
		while (prev == null || prev.nextPageUrl != null) {
			// Each part gets up to three attempts; setting i to 3 ends the retries on success, and
			// the third IOException is rethrown.
			for (int i = 0; i < 3; i++) {
				try {
					prev = m.loadPart(getClient(), post.link, prev);
					if (first && prev != null) {
						StreamTools.writeFromString(TextProcessor.header(TextSettings.justify, TextSettings.bold, TextSettings.css, prev.baseUrl), out);
						first = false;
					}

					i = 3;
				} catch (IOException e) {
					if (i + 1 >= 3) {
						throw e;
					}
				}
			}

			if (prev == null) {
				break;
			}

			StringBuilder sb = prev.content;
			TextProcessor.process(sb, postId, 0);
			StreamTools.write(sb, out);
		}

		out.write(TextProcessor.HTML_FOOTER.getBytes("UTF-8"));
	}

	/**
	 * Writes the raw, unprocessed parts; the header, with $STYLE$ left in it, and the footer are
	 * written only if the first part's headerFooter is set.
	 */
	public static void writeMobilizedCacheContent(OutputStream out, long postId, Mobilizers mob) throws IOException {
		Mobilizer m = Mobilizers.get(mob);

		MobilizedContent prev = null;
		Post p = ValraZo.getReadDao().getPost(postId);
		boolean first = true;
		boolean headerFooter = true;

		while (prev == null || prev.nextPageUrl != null) {
			for (int i = 0; i < 3; i++) {
				try {
					prev = m.loadPart(getClient(), p.link, prev);
					i = 3;
				} catch (IOException e) {
					if (i + 1 >= 3) {
						throw e;
					}
				}
			}

			if (prev == null) {
				break;
			}

			if (first) {
				headerFooter = prev.headerFooter;
				if (prev.headerFooter) {
					StreamTools.writeFromString(TextProcessor.simpleHeader(prev.baseUrl), out);
				}
				first = false;
			}

			StringBuilder sb = prev.content;
			StreamTools.write(sb, out);
		}

		if (headerFooter) {
			StreamTools.writeFromString(TextProcessor.HTML_FOOTER, out);
		}
	}
}

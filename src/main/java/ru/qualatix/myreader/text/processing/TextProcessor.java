/*
 * Builds the HTML wrapper and theme CSS for reader pages and rewrites article HTML in place before
 * display. process runs up to three passes over the same StringBuilder, in order: strip chosen
 * inline style declarations, fit img/iframe/embed tags to the view width, then point img sources
 * at cached files. Which passes run, and the width limit, come from the static TextSettings fields
 * and the app's padding setting, so these must be set before process is called.
 */
package ru.qualatix.myreader.text.processing;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.qualatix.common.PostTools;
import ru.qualatix.common.RegexpTools;
import ru.qualatix.myreader.ValraZo;

public final class TextProcessor {
	public static final String TAG = "ValraZo/TextProcessor";
	/**
	 * $BASE$ and $STYLE$ are placeholders; simpleHeader fills only $BASE$, leaving $STYLE$ for a
	 * later replacement.
	 */
	static final String HTML_HEADER = "<html><head><base href=\"$BASE$\" /><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style type=\"text/css\">$STYLE$</style></head><body>";
    static final String HTML_FOOTER = "</body></HTML>";

	/**
	 * Attribute patterns come in pairs, one for double-quoted and one for single-quoted values,
	 * with the value in group 1.
	 */
	static final Pattern stylePattern = Pattern.compile("style=\"([^\"]*)\"");
	static final Pattern stylePattern2 = Pattern.compile("style='([^']*)'");
	static final Pattern heightPattern = Pattern.compile("height=\"([^\"]*)\"");
	static final Pattern heightPattern2 = Pattern.compile("height='([^']*)'");
	static final Pattern widthPattern = Pattern.compile("width=\"([^\"]*)\"");
	static final Pattern widthPattern2 = Pattern.compile("width='([^']*)'");

	/**
	 * Each declaration pattern matches from the property name up to, but not including, the next
	 * ";" or quote, so deleting a match such as "margin-left: 4px" leaves its ";" behind.
	 */
	static final Pattern paddingStylePattern = Pattern.compile("padding[^:]*:[\\s]*([^;\"']*)");
	static final Pattern marginStylePattern = Pattern.compile("margin[^:]*:[\\s]*([^;\"']*)");
	static final Pattern widthStylePattern = Pattern.compile("width:[\\s]*([^;\"']*)");
	static final Pattern fontSizePattern = Pattern.compile("font-size:[\\s]*([^;\"']*)");
	static final Pattern fontFamilyPattern = Pattern.compile("font-family:[\\s]*([^;\"']*)");
	static final Pattern colorPattern = Pattern.compile("color:[\\s]*([^;\"']*)");
	static final Pattern backgroundColorPattern = Pattern.compile("background-color:[\\s]*([^;\"']*)");
	static final Pattern backgroundPattern = Pattern.compile("background:[\\s]*([^;\"']*)");

	/**
	 * Extra rules for justify and bold replace $ADD$, and every $PADDING becomes the padding
	 * setting in pixels, e.g. a padding of 8 gives "8px".
	 */
	public static String processTheme(boolean justify, boolean bold, String theme) {
		String add = "";
		if (justify) {
			add += "text-align: justify; ";
		}
		if (bold) {
			add += "font-weight: bolder; ";
		}

		return theme.replace("$ADD$", add).replaceAll("\\$PADDING", ValraZo.getSettings().getPadding() + "px");
	}

	public static String simpleHeader(String base) {
		return HTML_HEADER.replace("$BASE$", base);
	}

	public static String header(boolean justify, boolean bold, String theme, String base) {
		return HTML_HEADER.replace("$BASE$", base).replace("$STYLE$", processTheme(justify, bold, theme));
	}

	/**
	 * The first two passes are skipped when text is null.
	 */
	public static void process(StringBuilder text, final long postId, final int imageStatus) {
		long start = System.currentTimeMillis();

		// Replaces each match with an empty string, deleting that CSS declaration.
		final RegexpTools.StringProcessor deleteProcessor = new RegexpTools.StringProcessor() {
			@Override
			public String process(Matcher m) {
				return "";
			}
		};

		if ((TextSettings.optimize || TextSettings.ignoreFontSize || TextSettings.ignoreColors) && text != null) {
			RegexpTools.SpecialProcessor styleProcessor = new RegexpTools.SpecialProcessor() {

				// Receives the range of one style attribute value and returns its replacement,
				// applying each enabled deletion to that value in turn.
				@Override
				public String process(StringBuilder text, int start, int end) {
					String style = text.substring(start, end);

					if (TextSettings.ignoreColors) {
						style = RegexpTools.process(style, colorPattern, deleteProcessor).toString();
						style = RegexpTools.process(style, backgroundPattern, deleteProcessor).toString();
						style = RegexpTools.process(style, backgroundColorPattern, deleteProcessor).toString();
					}

					if (TextSettings.ignoreFontSize) {
						style = RegexpTools.process(style, fontSizePattern, deleteProcessor).toString();
					}

					if (TextSettings.ignoreFontFamily) {
						style = RegexpTools.process(style, fontFamilyPattern, deleteProcessor).toString();
					}

					if (TextSettings.optimize) {
						style = RegexpTools.process(style, widthStylePattern, deleteProcessor).toString();
						style = RegexpTools.process(style, paddingStylePattern, deleteProcessor).toString();
						style = RegexpTools.process(style, marginStylePattern, deleteProcessor).toString();
					}

					return style;
				}
			};

			RegexpTools.process(text, "style=\"", "\"", styleProcessor);
			RegexpTools.process(text, "style='", "'", styleProcessor);
		}

		// Usable CSS width: view width divided by scale, minus 16 and padding on both sides, e.g.
		// 720 / 1.5 − 16 − 2·8 = 448.
		int width = (int) (TextSettings.webViewWidth / TextSettings.webViewScale) - 16 - ValraZo.getSettings().getPadding() * 2;
		// One-element arrays let the anonymous processors below share and change these values,
		// since captured locals must be final.
		final boolean[] changed = new boolean[] { false };
		final String[] styleChange = new String[] { "" };

		// Prepends the pending styleChange to an existing style value and rewrites the attribute
		// single-quoted, recording in changed that a style was found.
		final RegexpTools.StringProcessor styleProcessor = new RegexpTools.StringProcessor() {

			@Override
			public String process(Matcher m) {
				changed[0] = true;
				String style = m.group(1);
				return " style='" + styleChange[0] + style + "'";
			}
		};

		if (TextSettings.fitImages && text != null) {
			RegexpTools.SpecialProcessor sizeProcessor = new RegexpTools.SpecialProcessor() {

				// Returns the first pattern match that parses as an int, or −1; a value like
				// "100%" fails parsing and the next pattern is tried.
				private int getDimension(String img, int gr, Pattern... patterns) {
					for (Pattern pattern : patterns) {
						try {
							Matcher m = pattern.matcher(img);
							if (m.find()) {
								return Integer.parseInt(m.group(gr));
							}
						} catch (Exception e) {
							// not a plain number; try the next pattern
						}
					}

					return -1;
				}

				@Override
				public String process(StringBuilder b, int start, int end) {
					String img = b.substring(start, end);;
					// Reset per tag so the check below reflects only this tag's style attributes.
					changed[0] = false;

					int w = getDimension(img, 1, widthPattern, widthPattern2);
					int h = getDimension(img, 1, heightPattern, heightPattern2);

					// With both dimensions known, a tag already within width is returned as is; a
					// wider one is scaled keeping its aspect ratio, e.g. 896×600 at width 448
					// becomes 448×300. Otherwise only a max-width cap is added.
					if (w != -1 && h != -1) {
						if (w <= width) {
							return img;
						}

						int newWidth = Math.min(w, width);
						int newHeight = (int) ((double) newWidth / w * h);
						styleChange[0] = "width: " + newWidth + "px; height: " + newHeight + "px; ";
					} else {
						styleChange[0] = "max-width: " + width + "px; ";
					}

					img = RegexpTools.process(img, stylePattern, styleProcessor).toString();

					StringBuilder last = RegexpTools.process(img, stylePattern2, styleProcessor);
					if (!changed[0]) {
						// no style attribute found: add one before the closing bracket
						last.deleteCharAt(img.length() - 1);
						last.append("style='").append(styleChange[0]).append("'").append(">");
					}

					img = last.toString();

					return img;
				}
			};

			// The same fitting applies to images, iframes and embeds.
			RegexpTools.process(text, "<img", ">", sizeProcessor);
			RegexpTools.process(text, "<iframe", ">", sizeProcessor);
			RegexpTools.process(text, "<embed", ">", sizeProcessor);
		}

		// imageStatus 0 leaves sources untouched. Otherwise each img src points at the post's
		// cached file through the ru.qualatix.file content URI.
		boolean useCaching = imageStatus != 0;
		if (useCaching) {
			String postDir = PostTools.getPostSdFolder(postId);
			final String dir = postDir + "/";

			final RegexpTools.StringProcessor prc = new RegexpTools.StringProcessor() {
				@Override
				public String process(Matcher matcher) {
					try {
						// The new source is the post folder plus the file name PostTools derives
						// from the original src and imageStatus; any failure is rethrown
						// unchecked.
						return "src=\"content://ru.qualatix.file" + dir + PostTools.getFileName(matcher.group(1), imageStatus) + "\"";
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};

			RegexpTools.SpecialProcessor sizeProcessor = new RegexpTools.SpecialProcessor() {

				@Override
				public String process(StringBuilder b, int start, int end) {
					String s = b.substring(start, end);
					s = RegexpTools.process(s, RegexpTools.srcPattern, prc).toString();
					s = RegexpTools.process(s, RegexpTools.srcPattern2, prc).toString();

					return s;
				}
			};

			// Only img tags are rewritten to cached sources.
			RegexpTools.process(text, "<img", ">", sizeProcessor);
		}

		Log.d(TAG, "#process finished. time=" + (System.currentTimeMillis() - start) + "ms");
	}
}

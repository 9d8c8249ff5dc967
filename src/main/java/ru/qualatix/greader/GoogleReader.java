package ru.qualatix.greader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import ru.qualatix.common.HttpTools;
import ru.qualatix.common.UrlTools;
import ru.qualatix.myreader.model.AtomResult;
import ru.qualatix.myreader.model.Cat;
import ru.qualatix.myreader.model.Feed;
import ru.qualatix.myreader.model.Post;
import ru.qualatix.myreader.model.SortInfo;

/**
 * Client of the Reader web service (the Google Reader API). Login is a ClientLogin form answered
 * by key=value lines; later requests carry "Authorization: GoogleLogin auth=&lt;token&gt;".
 * Subscription, tag, ordering and id lists are JSON, the count is plain text, streams and item
 * contents are Atom with the gr: extensions. HTTP 401 becomes UnauthorizedException, any other
 * status but 200 an IOException.
 * <p>
 * The address is the protocol given to the constructor followed by the system property
 * "ru.qualatix.greader.server" ("host[:port][/path]"), by default "www.google.com". One instance
 * may be used by several threads at once.
 */
public class GoogleReader {
	private static final String SERVER_PROPERTY = "ru.qualatix.greader.server";
	private static final String DEFAULT_SERVER = "www.google.com";

	private static final String ITEM_PREFIX = "tag:google.com,2005:reader/item/";
	private static final String STATE_PREFIX = "user/-/state/com.google/";
	private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
	private static final String GR_NS = "http://www.google.com/schemas/reader/atom/";

	private final String base;
	private final HttpClient client = HttpTools.newThreadSafeClient();
	private volatile String auth;

	/**
	 * @param protocol "http://" or "https://"
	 */
	public GoogleReader(String protocol) {
		base = protocol + System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
	}

	/**
	 * Refused credentials are not an exception: the map then holds "Error" (BadAuthentication, ...)
	 * instead of "SID" and "Auth".
	 */
	public Map<String, String> authentificate(String login, String password) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("accountType", "HOSTED_OR_GOOGLE");
		params.put("Email", login);
		params.put("Passwd", password);
		params.put("service", "reader");
		params.put("source", "ValraZo-MyReader");

		HttpResponse response = client.execute(HttpTools.post(base + "/accounts/ClientLogin", params));
		HttpEntity entity = response.getEntity();
		String body = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
		int status = response.getStatusLine().getStatusCode();
		// 403 carries the Error line.
		if (status != HttpStatus.SC_OK && status != HttpStatus.SC_FORBIDDEN) {
			throw new IOException("HTTP " + status + " for ClientLogin");
		}

		Map<String, String> result = new HashMap<String, String>();
		for (String line : body.split("\n")) {
			int i = line.indexOf('=');
			if (i > 0) {
				result.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		}
		return result;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	/**
	 * Feeds with their categories; feeds of one category share one Cat instance. Fills sortMap with
	 * each feed's sort alias and order with its position in the list.
	 */
	public List<Feed> getSubscriptions(SortInfo si) throws Exception {
		JSONArray subs = new JSONObject(get("/reader/api/0/subscription/list", jsonParams()))
				.getJSONArray("subscriptions");
		List<Feed> feeds = new ArrayList<Feed>(subs.length());
		Map<String, Cat> cats = new HashMap<String, Cat>();
		for (int i = 0; i < subs.length(); i++) {
			JSONObject s = subs.getJSONObject(i);
			String id = s.getString("id");
			List<Cat> categories = new ArrayList<Cat>();
			JSONArray c = s.optJSONArray("categories");
			if (c != null) {
				for (int j = 0; j < c.length(); j++) {
					String catId = c.getJSONObject(j).getString("id");
					Cat cat = cats.get(catId);
					if (cat == null) {
						cat = new Cat(0L, catId, c.getJSONObject(j).optString("label", UrlTools.getLastPathSegment(catId)));
						cats.put(catId, cat);
					}
					categories.add(cat);
				}
			}
			putSortInfo(si, id, s.optString("sortid", null), i);
			feeds.add(new Feed(0, id, s.getString("title"), categories));
		}
		return feeds;
	}

	/**
	 * Tag stream ids as the server lists them. Fills sortMap with each tag's sort alias and order
	 * with its position in the list.
	 */
	public List<String> getTags(SortInfo si) throws Exception {
		JSONArray tags = new JSONObject(get("/reader/api/0/tag/list", jsonParams())).getJSONArray("tags");
		List<String> ids = new ArrayList<String>(tags.length());
		for (int i = 0; i < tags.length(); i++) {
			JSONObject t = tags.getJSONObject(i);
			String id = t.getString("id");
			putSortInfo(si, id, t.optString("sortid", null), i);
			ids.add(id);
		}
		return ids;
	}

	/**
	 * Stream id to its "subscription-ordering" value, a string of sort aliases.
	 */
	public Map<String, String> getOrdering() throws Exception {
		JSONObject prefs = new JSONObject(get("/reader/api/0/preference/stream/list", jsonParams()))
				.getJSONObject("streamprefs");
		Map<String, String> ordering = new HashMap<String, String>();
		Iterator<?> keys = prefs.keys();
		while (keys.hasNext()) {
			String stream = (String) keys.next();
			JSONArray list = prefs.getJSONArray(stream);
			for (int i = 0; i < list.length(); i++) {
				JSONObject pref = list.getJSONObject(i);
				if ("subscription-ordering".equals(pref.optString("id"))) {
					ordering.put(stream, pref.getString("value"));
				}
			}
		}
		return ordering;
	}

	/**
	 * Adds and/or removes one tag (either may be null) on every post, sent by its full item id and
	 * its feed's stream id.
	 */
	public void editTag(List<Post> posts, String add, String remove) throws IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (Post p : posts) {
			params.add(new BasicNameValuePair("i", ITEM_PREFIX + p.googleId));
			params.add(new BasicNameValuePair("s", p.feedId));
		}
		if (add != null) params.add(new BasicNameValuePair("a", add));
		if (remove != null) params.add(new BasicNameValuePair("r", remove));
		execute(HttpTools.post(base + "/reader/api/0/edit-tag", params));
	}

	/**
	 * Number of items in the stream that do not carry the tag xt (may be null).
	 */
	public int getCount(String tag, String xt) throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("s", encode(tag));
		if (xt != null) params.put("xt", encode(xt));
		return Integer.parseInt(get("/reader/api/0/stream/items/count", params).trim());
	}

	/**
	 * Short ids (16 hex digits, as Post.googleId) of at most maxIds items of the stream, newest first,
	 * without those tagged xt and, when ot is given, only those crawled at or after ot (seconds).
	 */
	public List<String> getIds(String tag, int maxIds, String xt, Long ot) throws Exception {
		Map<String, String> params = jsonParams();
		params.put("s", encode(tag));
		params.put("n", String.valueOf(maxIds));
		if (xt != null) params.put("xt", encode(xt));
		if (ot != null) params.put("ot", ot.toString());
		JSONArray refs = new JSONObject(get("/reader/api/0/stream/items/ids", params)).getJSONArray("itemRefs");
		List<String> ids = new ArrayList<String>(refs.length());
		for (int i = 0; i < refs.length(); i++) {
			// The ids come as signed decimal numbers.
			ids.add(String.format(Locale.US, "%016x", Long.parseLong(refs.getJSONObject(i).getString("id"))));
		}
		return ids;
	}

	/**
	 * Entries of the given full item ids ("tag:google.com,2005:reader/item/...").
	 */
	public AtomResult getItemContents(List<String> ids) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>(ids.size());
		for (String id : ids) {
			params.add(new BasicNameValuePair("i", id));
		}
		return parseAtom(execute(HttpTools.post(base + "/reader/api/0/stream/items/contents?output=atom", params)));
	}

	/**
	 * A page of the state stream user/-/state/com.google/&lt;name&gt;, newest first. The last flag
	 * changes nothing: every page must hold full entries in the same order.
	 */
	public AtomResult getAtom(String name, Integer maxPosts, String continuation, String xt, boolean getTitlesOnly) throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (maxPosts != null) params.put("n", maxPosts.toString());
		if (continuation != null) params.put("c", encode(continuation));
		if (xt != null) params.put("xt", encode(xt));
		// The stream id goes into the path with its slashes kept.
		return parseAtom(get("/reader/atom/" + encode(STATE_PREFIX + name).replace("%2F", "/"), params));
	}

	private static void putSortInfo(SortInfo si, String id, String sortid, int position) {
		if (sortid != null) si.sortMap.put(id, sortid);
		si.order.put(id, position);
	}

	private static Map<String, String> jsonParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("output", "json");
		return params;
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Parameter values must be encoded already: HttpTools.get appends them as given.
	 */
	private String get(String path, Map<String, String> params) throws IOException {
		return execute(HttpTools.get(base + path, params));
	}

	private String execute(HttpUriRequest request) throws IOException {
		if (auth != null) {
			request.setHeader("Authorization", "GoogleLogin auth=" + auth);
		}
		HttpResponse response = client.execute(request);
		HttpEntity entity = response.getEntity();
		// Read even on an error status, so the connection goes back to the pool.
		String body = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_UNAUTHORIZED) {
			throw new UnauthorizedException("HTTP 401 for " + request.getURI().getPath());
		}
		if (status != HttpStatus.SC_OK) {
			throw new IOException("HTTP " + status + " for " + request.getURI().getPath());
		}
		return body;
	}

	private static AtomResult parseAtom(String xml) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		AtomHandler handler = new AtomHandler();
		factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return new AtomResult(handler.continuation, handler.posts);
	}

	/**
	 * Reads a Reader Atom feed: gr:continuation, and per entry its id, categories, gr crawl time,
	 * links, summary or content, author, gr:likingUser and source (stream id, title, site link).
	 */
	private static final class AtomHandler extends DefaultHandler {
		final List<Post> posts = new ArrayList<Post>();
		String continuation;

		private final StringBuilder text = new StringBuilder();
		private boolean inEntry;
		private boolean inSource;
		private boolean inAuthor;

		private String id;
		private String title;
		private String feedId;
		private String feedTitle;
		private String published;
		private String updated;
		private String link;
		private String via;
		private String summary;
		private String content;
		private String author;
		private long crawl;
		private List<String> categories;
		private int likingUsers;
		private String enclosureLink;
		private String enclosureType;
		private String baseLink;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			text.setLength(0);
			if (GR_NS.equals(uri) && "likingUser".equals(localName) && inEntry) {
				likingUsers++;
			}
			if (!ATOM_NS.equals(uri)) {
				return;
			}
			if ("entry".equals(localName)) {
				inEntry = true;
				id = title = feedId = feedTitle = published = updated = null;
				link = via = summary = content = author = null;
				enclosureLink = enclosureType = baseLink = null;
				categories = new ArrayList<String>();
				likingUsers = 0;
				String c = attributes.getValue(GR_NS, "crawl-timestamp-msec");
				crawl = c != null ? Long.parseLong(c) : 0L;
			} else if (!inEntry) {
				return;
			} else if ("source".equals(localName)) {
				inSource = true;
				feedId = attributes.getValue(GR_NS, "stream-id");
			} else if ("author".equals(localName) && !inSource) {
				inAuthor = true;
			} else if ("category".equals(localName) && !inSource) {
				String term = attr(attributes, "term");
				if (term != null) categories.add(term);
			} else if ("link".equals(localName)) {
				String rel = attr(attributes, "rel");
				String href = attr(attributes, "href");
				if (inSource) {
					if (rel == null || "alternate".equals(rel)) baseLink = href;
				} else if (rel == null || "alternate".equals(rel)) {
					link = href;
				} else if ("enclosure".equals(rel)) {
					enclosureLink = href;
					enclosureType = attr(attributes, "type");
				} else if ("via".equals(rel)) {
					via = href;
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (GR_NS.equals(uri) && "continuation".equals(localName) && !inEntry) {
				continuation = text.toString().trim();
			}
			if (!ATOM_NS.equals(uri) || !inEntry) {
				return;
			}
			String s = text.toString();
			if ("entry".equals(localName)) {
				inEntry = false;
				posts.add(newPost());
			} else if ("source".equals(localName)) {
				inSource = false;
			} else if (inSource) {
				if ("title".equals(localName)) feedTitle = s;
			} else if ("author".equals(localName)) {
				inAuthor = false;
			} else if ("name".equals(localName) && inAuthor) {
				author = s;
			} else if ("id".equals(localName)) {
				id = s.trim();
			} else if ("title".equals(localName)) {
				title = s;
			} else if ("published".equals(localName)) {
				published = s.trim();
			} else if ("updated".equals(localName)) {
				updated = s.trim();
			} else if ("summary".equals(localName)) {
				summary = s;
			} else if ("content".equals(localName)) {
				content = s;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		private Post newPost() {
			// A missing date falls back to the crawl time, then to the other date.
			Date p = parseDate(published);
			Date u = parseDate(updated);
			if (p == null) p = u != null ? u : new Date(crawl);
			if (u == null) u = p;
			return new Post(0, UrlTools.getLastPathSegment(id), title, feedId, feedTitle, p, u, link, via,
					content != null ? content : summary, author, crawl, categories, likingUsers,
					enclosureLink, enclosureType, baseLink);
		}

		private static String attr(Attributes attributes, String name) {
			String value = attributes.getValue("", name);
			return value != null ? value : attributes.getValue(name);
		}

		/**
		 * RFC 3339 in UTC, with or without fractional seconds; null if absent or unreadable.
		 */
		private static Date parseDate(String s) {
			if (s == null || s.length() < 19) {
				return null;
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return format.parse(s.substring(0, 19));
			} catch (ParseException e) {
				return null;
			}
		}
	}
}

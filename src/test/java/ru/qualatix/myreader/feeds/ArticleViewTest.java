/*
 * Each test checks which address PostActivity gives its WebView for one post, and what that
 * address returns. The RSS view and the cached full text are read through the app's content
 * resolver with PostActivityTest.read. The uncached full text is fetched with a plain GET on a
 * loopback HTTP address. setUp resets the database, builds a SyncedData, points both full-text
 * services at paths on its server and only then syncs the account, so every later request reaches
 * that server. The view preferences the tests change go through PostActivityTest.setting, which
 * also makes the settings re-read them.
 */
package ru.qualatix.myreader.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.qualatix.myreader.feeds.PostActivityTest.browser;
import static ru.qualatix.myreader.feeds.PostActivityTest.open;
import static ru.qualatix.myreader.feeds.PostActivityTest.read;
import static ru.qualatix.myreader.feeds.PostActivityTest.setting;
import static ru.qualatix.myreader.feeds.PostActivityTest.text;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import ru.qualatix.common.PostTools;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.content.SocketFileDescriptors;
import ru.qualatix.myreader.mobilizers.Mobilizers;
import ru.qualatix.myreader.newimpl.Theme;
import ru.qualatix.myreader.newimpl.post.PostBrowser;
import ru.qualatix.myreader.text.processing.TextSourceHelper;

/**
 * The RSS and full-text views of a post in PostActivity: the address the WebView is given and the
 * page behind it (article provider, local HTTP server, the stub server's full-text services). The
 * last sample post, "Hello from the news feed" (position 5), has a two-page article.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocketFileDescriptors.class)
public class ArticleViewTest {
    /**
     * Built anew in every setUp and stopped in tearDown. Its server serves the feeds, the article
     * pages and the two full-text paths the tests request.
     */
    private SyncedData data;
    private long account;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        data = new SyncedData();
        // The base URL exists only once SyncedData is built, so these properties are set after it.
        // They send the INSTAPAPER and GOOGLE full-text services to data.server, under /text and
        // /gwt/x.
        System.setProperty("ru.qualatix.myreader.mobilizer.instapaper", data.server.getBaseUrl() + "/text");
        System.setProperty("ru.qualatix.myreader.mobilizer.google", data.server.getBaseUrl() + "/gwt/x");
        account = data.syncedAccount();
    }

    @After
    public void tearDown() {
        // Runs after failing tests too, so a test never leaves what SyncedData started running.
        data.stop();
    }

    @Test
    public void rssViewShowsSavedTextStyledForTheTheme() throws Exception {
        // The theme is set before the screen opens, because its CSS is written into the page that
        // opens and is asserted below.
        ValraZo.getSettings().setTheme(Theme.LIGHT);
        PostActivity screen = open(account, 0);
        String url = shadowOf(browser(screen).wv).getLastLoadedUrl();
        // Position 0 in the newest-first list is post 1. The address names the RSS view, the post
        // id and the GOOGLE service, and it is a content URI, so the page comes from the app's
        // provider and not from the network.
        assertEquals("content://ru.qualatix.article/RSS/1/0/GOOGLE", url);
        String page = read(screen, url);
        assertTrue(page, page.contains("<p>Written as <em>XHTML</em> content.</p>"));
        // The light theme's body colours are written into the page itself, so the check needs no
        // rendering.
        assertTrue(page, page.contains("body {background-color: white; color:black;"));
        assertEquals("RSS", text(browser(screen).getEmbeddedTitleBar(), R.id.view_type));
    }

    @Test
    public void fullTextViewLoadsAllPartsThroughTheService() throws Exception {
        // With MOBILIZED stored, full text is the view the screen opens first.
        setting("view_to_open", "MOBILIZED");
        PostActivity screen = open(account, 5);
        String url = shadowOf(browser(screen).wv).getLastLoadedUrl();
        // The port is picked at run time, so only the loopback prefix and the path are compared.
        // Position 5 is post 6.
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/WEB/6/0/INSTAPAPER"));
        // The address is http, not content, so it is read with a GET and not through the content
        // resolver.
        String page = get(url);
        assertTrue(page, page.contains("The first item of the news feed, in full."));
        assertTrue(page, page.contains("The second and last page of the first news item."));
        // Both pages of the article arrive as one. None of the next-page link, its target or the
        // document.title script remains in the result.
        assertFalse(page, page.contains("document.title") || page.contains("Next page") || page.contains("news.html"));
        assertEquals("Full text", text(browser(screen).getEmbeddedTitleBar(), R.id.view_type));

        // With ORIGINAL the post opens on its own page on data.server, with no service in between.
        setting("full_text_service", "ORIGINAL");
        screen = open(account, 5);
        assertEquals(data.server.getBaseUrl() + "/files/pages/news-1.html", shadowOf(browser(screen).wv).getLastLoadedUrl());
    }

    @Test
    public void cachedFullTextOpensFromTheProviderAndMenuTogglesRss() throws Exception {
        // The service chosen here has to match the one used when writing the cache below, since it
        // appears in the address the screen loads.
        setting("full_text_service", "GOOGLE");
        // The full text as a sync with downloads stores it.
        File cached = new File(PostTools.getPostSdFolder(6), "post.html");
        // The post's folder may not exist yet, and FileOutputStream will not create folders.
        cached.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cached);
        // Writes post 6's full text with the GOOGLE service in the same form a sync with downloads
        // uses.
        TextSourceHelper.writeMobilizedCacheContent(out, 6, Mobilizers.GOOGLE);
        out.close();
        // The file alone is not what the test relies on: post 6 is also marked content_loaded = 1,
        // and with that the screen opens the copy through the content provider, not over HTTP.
        TestData.db().execSQL("update post set content_loaded = ? where _id = ?", new Object[]{1, 6});

        PostActivity screen = open(account, 5);
        PostBrowser b = browser(screen);
        assertEquals("content://ru.qualatix.article/WEB/6/0/GOOGLE", shadowOf(b.wv).getLastLoadedUrl());
        String page = read(screen, shadowOf(b.wv).getLastLoadedUrl());
        assertTrue(page, page.contains("The first item of the news feed, in full."));
        assertTrue(page, page.contains("The second and last page of the first news item."));
        // No theme is set in this test, so the black background is the theme the reset settings
        // leave.
        assertTrue(page, page.contains("body {background-color: black;"));

        // The same menu item switches between the two views. A second press brings back the WEB
        // address, so the item toggles and does not only select RSS.
        shadowOf(screen).clickMenuItem(R.id.menu_web_rss);
        assertEquals("content://ru.qualatix.article/RSS/6/0/GOOGLE", shadowOf(b.wv).getLastLoadedUrl());
        shadowOf(screen).clickMenuItem(R.id.menu_web_rss);
        assertEquals("content://ru.qualatix.article/WEB/6/0/GOOGLE", shadowOf(b.wv).getLastLoadedUrl());
    }

    /** The body of a GET, as the WebView would load it. */
    private static String get(String url) throws Exception {
        // Works only while data's server runs, which lasts until tearDown.
        InputStream in = new URL(url).openStream();
        try {
            // The asserted strings are plain ASCII, so decoding as UTF-8 here and as ISO-8859-1 in
            // read() finds the same text.
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }
}

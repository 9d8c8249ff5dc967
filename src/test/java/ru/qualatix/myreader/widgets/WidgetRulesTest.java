/*
 * Robolectric tests check that each posts widget's refresh button broadcasts a Sync for the
 * account that widget was configured with, and that a widget with no account broadcasts none. They
 * also check that the tablet list widget shows its posts once configured and is notified when the
 * post list changes. Each test starts from TestData.reset() and a new WidgetHost. Each test drains
 * syncs() once after setup, so broadcasts caused by setup never count.
 */
package ru.qualatix.myreader.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.widget.ListView;

import com.android.internal.appwidget.IAppWidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.widgets.honeycomb.PostsHoneycombWidget;

/** The rules the widget jobs rest on: whose account a refresh button syncs, and list updates. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    private WidgetHost host;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        host = new WidgetHost();
    }

    /** The accounts of the Sync broadcasts sent so far, in order. */
    private List<Long> syncs() {
        List<Long> accounts = new ArrayList<Long>();
        // Only SYNC broadcasts are kept, in the order sent; one without an accountId extra reads
        // as 0.
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (Intents.SYNC.equals(i.getAction())) {
                accounts.add(i.getLongExtra("accountId", 0));
            }
        }
        // Clearing makes each call return only broadcasts sent since the previous call.
        shadowOf(host.app).clearBroadcastIntents();
        return accounts;
    }

    /**
     * Shared by the phone and list widget tests: two widgets of one provider, on accounts a and b,
     * must each sync their own account.
     */
    private void refreshSyncsOwnAccount(Class<? extends AppWidgetProvider> provider, int layout) {
        long a = TestData.account("a@example.test", true);
        long b = TestData.account("b@example.test", false);
        int first = host.add(provider, layout);
        int second = host.add(provider, layout);
        host.configure(first, a, 0, "CAT", true);
        host.configure(second, b, 0, "CAT", true);
        host.update(first, second);
        // Drops the broadcasts caused by configuring and updating.
        syncs();

        host.tap(first, R.id.widget_refresh);
        host.tap(second, R.id.widget_refresh);
        // The list is compared in order, so tapping first then second must give exactly [a, b] and
        // no other Sync.
        assertEquals(Arrays.asList(a, b), syncs());
    }

    @Test
    public void phoneWidgetsOnTwoAccountsRefreshTheirOwnAccount() {
        refreshSyncsOwnAccount(PostsWidget.class, R.layout.posts_widget);
    }

    @Test
    public void listWidgetsOnTwoAccountsRefreshTheirOwnAccount() {
        refreshSyncsOwnAccount(PostsHoneycombWidget.class, R.layout.honeycomb_posts_widget);
    }

    @Test
    public void phoneWidgetWithoutAccountHasNoRefreshAction() {
        long a = TestData.account("a@example.test", true);
        int configured = host.add(PostsWidget.class, R.layout.posts_widget);
        int unconfigured = host.add(PostsWidget.class, R.layout.posts_widget);
        host.configure(configured, a, 0, "CAT", true);
        // Both widgets are updated, so the unconfigured one is drawn and has a refresh button to
        // tap.
        host.update(configured, unconfigured);
        syncs();

        host.tap(unconfigured, R.id.widget_refresh);
        // Size 0 means the tap sent no Sync at all, not one with an empty account.
        assertEquals(0, syncs().size());
    }

    /**
     * Builds one account with a feed holding two posts; the list test below expects exactly those
     * 2 rows.
     */
    private static long sampleAccount() {
        long acc = TestData.account("a@example.test", true);
        long feed = TestData.feed(acc, "News", null);
        TestData.post(feed, "n1", false, 1000);
        TestData.post(feed, "n2", false, 2000);
        TestData.counts(acc);
        return acc;
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void configuringOnTabletDrawsTheListWidget() {
        long acc = sampleAccount();
        int id = host.add(PostsHoneycombWidget.class, R.layout.honeycomb_posts_widget);
        host.configure(id, acc, 0, "CAT", true);
        ConfigurationActivity conf = Robolectric.buildActivity(ConfigurationActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The preference key is "feed-" plus the widget id, so each widget has its own feed
        // choice.
        WidgetHost.tap(conf, conf.findPreference("feed-" + id));
        // Hands the started picker a result as if the user chose typeId CAT under parentId 0,
        // titled All.
        shadowOf(conf).receiveResult(shadowOf(conf).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("typeId", "CAT").putExtra("parentTitle", "All").putExtra("parentId", 0L));

        ListView list = (ListView) host.view(id, R.id.widget_list_msgs_layout);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletListIsToldOfPostListChanges() throws Exception {
        long acc = sampleAccount();
        int id = host.add(PostsHoneycombWidget.class, R.layout.honeycomb_posts_widget);
        host.configure(id, acc, 0, "CAT", true);
        host.update(id);
        // The system service that passes data changes on to the launcher's list.
        final List<int[]> changed = new ArrayList<int[]>();
        // Swaps the manager's service for a proxy that keeps the widget id array (args[1]) of each
        // notifyAppWidgetViewDataChanged call aimed at the list view (args[2]); every call returns
        // null.
        ReflectionHelpers.setField(AppWidgetManager.getInstance(host.app), "mService",
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IAppWidgetService.class},
                        new InvocationHandler() {
                            public Object invoke(Object proxy, Method m, Object[] args) {
                                if ("notifyAppWidgetViewDataChanged".equals(m.getName())
                                        && (Integer) args[2] == R.id.widget_list_msgs_layout) {
                                    changed.add((int[]) args[1]);
                                }
                                return null;
                            }
                        }));

        host.app.sendBroadcast(Intents.postListChangeIntent);
        // The notification may come after sendBroadcast returns, so the test polls until one is
        // recorded.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return changed.size() > 0;
            }
        });
        // The first notification must name exactly this widget id.
        assertArrayEquals(new int[]{id}, changed.get(0));
    }
}

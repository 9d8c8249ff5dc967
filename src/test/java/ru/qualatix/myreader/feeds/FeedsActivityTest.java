/*
 * Starts FeedsActivity as the launcher does and follows the activity it starts next. With no
 * account that is the account list; with an account it is that account's feed list. launch()
 * returns the started intent, and each test opens that intent with Robolectric and checks the
 * screen that results. Accounts, folders, feeds and posts are written straight to the database
 * with TestData, with no sync. The last test clears the cache from the feed list's menu and checks
 * which tables empty and which account stays selected.
 */
package ru.qualatix.myreader.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.accounts.AccountsActivity;
import ru.qualatix.myreader.system.SyncSteps;

/** Starting the app from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class FeedsActivityTest {

    @Before
    public void setUp() throws Exception {
        // The first test needs a database with no account and at the current schema. Resetting
        // first keeps rows from earlier tests out.
        TestData.reset();
    }

    /**
     * The launcher may start its next screen asynchronously, so waitFor polls until an intent is
     * queued. peek leaves the intent in the queue; getNext then takes it out and returns it.
     */
    private static Intent launch() throws Exception {
        final FeedsActivity launcher = Robolectric.buildActivity(FeedsActivity.class).setup().get();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(launcher).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void withoutAccountOpensEmptyAccountListOnNewDatabase() throws Exception {
        Intent next = launch();
        assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());

        // The screen fills accountNumber once its data has loaded. Waiting for that keeps the
        // count below from reading the list before it is filled.
        final AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, next).setup().get();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return accounts.accountNumber.getText().length() > 0;
            }
        });
        assertEquals(0, accounts.getListView().getCount());
        assertTrue(accounts.findViewById(R.id.account_create).isEnabled());

        // A new database is at schema version 59. The loop then selects from every listed table,
        // and the query throws for any table that is missing.
        assertEquals(59, TestData.db().getVersion());
        for (String table : new String[]{"account", "feed", "cat", "feed_cat", "post", "post_cat",
                "root_feed_item", "feed_item", "post_item"}) {
            Cursor c = TestData.db().rawQuery("select * from " + table, null);
            c.close();
        }
    }

    /** An account with a folder holding one feed, and a feed outside it. */
    private static long sampleAccount() {
        long acc = TestData.account("reader@example.test", true);
        long folder = TestData.cat(acc, "Tech");
        long news = TestData.feed(acc, "News", folder);
        long blog = TestData.feed(acc, "Blog", null);
        // Given that Tech shows 2, of the three News posts only n1 and n2 count as unread. Blog
        // holds just b1.
        TestData.post(news, "n1", false, 1000);
        TestData.post(news, "n2", false, 2000);
        TestData.post(news, "n3", true, 3000);
        TestData.post(blog, "b1", false, 4000);
        // Called after all the posts are added, so the stored unread counts the rows show include
        // every post.
        TestData.counts(acc);
        return acc;
    }

    private static List<String> rows(final OldFeedsActivity screen) throws Exception {
        final ExpandableListView list = (ExpandableListView) screen.findViewById(android.R.id.list);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list is measured and laid out on every poll, so that once the adapter is set
                // its rows exist as child views for SyncSteps.rows to read.
                list.measure(0, 0);
                list.layout(0, 0, 480, 800);
                return list.getExpandableListAdapter() != null;
            }
        });
        return SyncSteps.rows(screen);
    }

    @Test
    public void withAccountOpensFeedListOfThatAccount() throws Exception {
        long acc = sampleAccount();
        Intent next = launch();
        assertEquals(OldFeedsActivity.class.getName(), next.getComponent().getClassName());
        // The account travels as a serializable Account extra. Only its id is compared with the
        // sample account.
        assertEquals(acc, ((ru.qualatix.myreader.model.Account) next.getSerializableExtra("account")).id);

        OldFeedsActivity screen = Robolectric.buildActivity(OldFeedsActivity.class, next).setup().get();
        List<String> rows = rows(screen);
        // The folder row adds up its feeds' unread posts, n1 and n2, which gives Tech=2. Blog sits
        // outside the folder with its one unread post.
        assertTrue(rows.toString(), rows.contains("Tech=2"));
        assertTrue(rows.toString(), rows.contains("Blog=1"));
    }

    @Test
    public void clearCacheRemovesAccountData() throws Exception {
        final long acc = sampleAccount();
        OldFeedsActivity screen = Robolectric.buildActivity(OldFeedsActivity.class, launch()).setup().get();
        // Called only to wait until the list has loaded before the menu is used.
        rows(screen);

        shadowOf(screen).clickMenuItem(R.id.menu_clear);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming deletes the data asynchronously, so the test polls until no posts are left
        // before checking the other tables.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestData.count("post") == 0;
            }
        });
        assertEquals(0, TestData.count("feed"));
        assertEquals(0, TestData.count("cat"));
        // The account row is kept and stays selected; only its feeds, folders and posts are gone.
        assertEquals(1, TestData.count("account"));
        assertEquals(acc, ValraZo.getSettings().getSelectedAccountId());
    }
}

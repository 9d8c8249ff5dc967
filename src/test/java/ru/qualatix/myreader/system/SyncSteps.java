package ru.qualatix.myreader.system;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.qualatix.greader.GoogleReader;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.feeds.OldFeedsActivity;
import ru.qualatix.myreader.model.Post;

/**
 * Steps the sync tests share: the feed screen, the syncs the app asked for, and the server's side
 * of the sample account.
 */
public final class SyncSteps {

    private SyncSteps() {
    }

    /** The next SyncService start the app asked for, other services' starts skipped; null if none. */
    public static Intent nextStartedSync() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SyncService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** Runs every SyncService start the app asked for, each until its sync ends; their account ids. */
    public static List<Long> runStartedSyncs() throws Exception {
        List<Long> ids = new ArrayList<Long>();
        Intent i;
        while ((i = nextStartedSync()) != null) {
            ids.add(i.getLongExtra("accountId", 0));
            SyncedData.sync(i.getLongExtra("accountId", 0));
        }
        return ids;
    }

    /** The phone feed screen of the account, as the launcher opens it. */
    public static ActivityController<OldFeedsActivity> feedScreen(long accountId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OldFeedsActivity.class)
                .putExtra("account", ValraZo.getReadDao().getAccount(accountId)).putExtra("pro", false);
        return Robolectric.buildActivity(OldFeedsActivity.class, intent).setup();
    }

    /** The rows of the feed screen as "label=unread count". */
    public static List<String> rows(OldFeedsActivity screen) {
        ExpandableListView list = (ExpandableListView) screen.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.list_label)).getText() + "="
                    + ((TextView) row.findViewById(R.id.list_count)).getText());
        }
        return rows;
    }

    /** Waits until the feed screen shows the row. */
    public static void waitForRow(final OldFeedsActivity screen, final String row) throws Exception {
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(screen).contains(row);
            }
        });
    }

    /** Marks the account as synced before, so opening its screen starts no first sync. */
    public static void markSynced(long accountId) {
        ContentValues v = new ContentValues();
        v.put("last_updated", 1L);
        TestData.db().update("account", v, "_id = ?", new String[]{String.valueOf(accountId)});
    }

    /** A client of the stub server logged in as the sample account. */
    public static GoogleReader reader() throws Exception {
        GoogleReader reader = new GoogleReader("http://");
        Map<String, String> reply = reader.authentificate(SyncedData.LOGIN, SyncedData.PASSWORD);
        reader.setAuth(reply.get("Auth"));
        return reader;
    }

    /** The server's entry with this title. */
    public static Post serverPost(GoogleReader reader, String title) throws Exception {
        for (Post p : reader.getAtom("reading-list", 50, null, null, false).entries) {
            if (title.equals(p.title)) {
                return p;
            }
        }
        throw new AssertionError("no server item " + title);
    }

    /** Local post id of the title. */
    public static long postId(String title) {
        Cursor c = TestData.db().rawQuery("select _id from post where title = ?", new String[]{title});
        try {
            if (!c.moveToFirst()) {
                throw new AssertionError("no post " + title);
            }
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** One int column of the post with this title. */
    public static int postColumn(String title, String column) {
        return postColumn(postId(title), column);
    }

    /** One int column of the post. */
    public static int postColumn(long postId, String column) {
        Cursor c = TestData.db().rawQuery("select " + column + " from post where _id = ?", new String[]{String.valueOf(postId)});
        try {
            if (!c.moveToFirst()) {
                throw new AssertionError("no post " + postId);
            }
            return c.getInt(0);
        } finally {
            c.close();
        }
    }
}

package ru.qualatix.myreader.feeds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.qualatix.greader.GoogleReader;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.model.Post;

/** The phone list screens opened as their callers open them, and what their rows show. */
final class Lists {

    private Lists() {
    }

    /** The intent FeedsActivity starts the feed list with in the free version. */
    static Intent feedsIntent(long accountId) {
        return new Intent(RuntimeEnvironment.getApplication(), OldFeedsActivity.class)
                .putExtra("account", ValraZo.getReadDao().getAccount(accountId)).putExtra("pro", false);
    }

    static OldFeedsActivity openFeeds(Intent intent) throws Exception {
        OldFeedsActivity screen = Robolectric.buildActivity(OldFeedsActivity.class, intent).setup().get();
        waitForRows(list(screen));
        return screen;
    }

    /** The post list the tap on a feed list row started. */
    static ActivityController<PostsActivity> openPosts(Activity from) throws Exception {
        ActivityController<PostsActivity> screen = Robolectric.buildActivity(PostsActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        waitForRows(list(screen.get()));
        return screen;
    }

    static AbsListView list(Activity screen) {
        return (AbsListView) screen.findViewById(android.R.id.list);
    }

    /** Waits until the list has had its first rows, or its screen closed. */
    static void waitForRows(final AbsListView list) throws Exception {
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((Activity) list.getContext()).isFinishing()
                        || list.getAdapter() != null && !list.getAdapter().isEmpty();
            }
        });
    }

    /** Lays the screen out as a phone of the given height shows it. */
    static void layout(Activity screen, int height) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
    }

    /** The rows on screen: "label=count" for feed rows, the title for post rows. */
    static List<String> rows(AbsListView list) {
        ShadowLooper.idleMainLooper();
        layout((Activity) list.getContext(), 800);
        List<String> rows = new ArrayList<String>();
        // An empty list is hidden behind its "empty" text.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i)));
        }
        return rows;
    }

    static String text(View row) {
        TextView label = (TextView) row.findViewById(R.id.list_label);
        if (label != null) {
            return label.getText() + "=" + ((TextView) row.findViewById(R.id.list_count)).getText();
        }
        return ((TextView) row.findViewById(R.id.list_title)).getText().toString();
    }

    /** The row on screen that shows the text, as rows() gives it. */
    static View row(AbsListView list, String text) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + rows(list));
    }

    /** Taps the row as the user does. */
    static void tap(AbsListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }


    /**
     * Puts tag (e.g. "label/Saved", "state/com.google/starred") on the server on the newest n items
     * of a sample feed (e.g. "blog.atom"), before the account syncs them.
     */
    static void tagOnServer(SyncedData data, long accountId, String feed, int n, String tag) throws Exception {
        GoogleReader reader = new GoogleReader(ValraZo.getSettings().getProtocol());
        reader.setAuth(ValraZo.getReadDao().getAccount(accountId).auth);
        for (String id : reader.getIds("feed/http://" + data.server.getAddress() + "/files/feeds/" + feed, n, null, null)) {
            reader.editTag(Collections.singletonList(new Post(0, id, null)), "user/-/" + tag, null);
        }
    }
}

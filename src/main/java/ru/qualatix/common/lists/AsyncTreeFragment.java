/*
 * Shows an expandable two-level list: the group cursor is queried asynchronously through a
 * NotifyingAsyncQueryHandler, while each group's children are queried synchronously when the
 * adapter asks for them. reload registers a ContentObserver on the group descriptor's observeUri,
 * which calls reload again on changes, and starts the group query. onQueryComplete installs the
 * cursor, reapplies saved expansion and selection, and switches between hint, empty and list
 * views. Expanded group ids and the selected group and child ids survive through the instance
 * state bundle and across stop and start. The selection is held both as positions and as ids, with
 * -1 meaning none.
 */
package ru.qualatix.common.lists;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ResourceCursorTreeAdapter;

import java.util.LinkedList;
import java.util.List;

import ru.qualatix.db.NotifyingAsyncQueryHandler;

/**
 * A tree list fragment that represents fully asynchronous list.
 */
public abstract class AsyncTreeFragment extends Fragment
        implements NotifyingAsyncQueryHandler.AsyncQueryListener, ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupExpandListener {

    /**
     * Token for the group query; onQueryComplete throws for any other token.
     */
    public static final int ROOT_TOKEN = 1;

    /**
     * Created in onCreate. It runs the group query, serves as the Handler for ContentObserver
     * callbacks, and posts the setItemChecked runnable.
     */
    private NotifyingAsyncQueryHandler handler;

    private ExpandableListView list;
    private View empty;
    private View hint;

    private final int layout;

    /**
     * Cached layout ids; 0 means unresolved, so each getter asks the abstract method once with the
     * current activity.
     */
    private int collapsedGroupLayout;
    private int expandedGroupLayout;
    private int lastChildLayout;

    public int getCollapsedGroupLayout() {
        if (collapsedGroupLayout == 0) {
            collapsedGroupLayout = getCollapsedGroupLayout(getActivity());
        }
        return collapsedGroupLayout;
    }

    public int getExpandedGroupLayout() {
        if (expandedGroupLayout == 0) {
            expandedGroupLayout = getExpandedGroupLayout(getActivity());
        }
        return expandedGroupLayout;
    }

    public int getLastChildLayout() {
        if (lastChildLayout == 0) {
            lastChildLayout = getLastChildLayout(getActivity());
        }
        return lastChildLayout;
    }

    public int getChildLayout() {
        if (childLayout == 0) {
            childLayout = getChildLayout(getActivity());
        }
        return childLayout;
    }

    private int childLayout;

    public ExpandableListView getList() {
        return list;
    }

    private Adapter adapter;

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * The layout must contain an ExpandableListView with id android.R.id.list and a view with
     * android.R.id.empty; android.R.id.hint is optional.
     */
    protected AsyncTreeFragment(int layout) {
        this.layout = layout;
    }

    public class Adapter extends ResourceCursorTreeAdapter {

        public Adapter(final Context context, final int collapsedGroupLayout, final int expandedGroupLayout, final int childLayout, final int lastChildLayout) {
            // Starts with a null group cursor; groups appear once onQueryComplete calls
            // setGroupCursor.
            super(context, null, collapsedGroupLayout, expandedGroupLayout, childLayout, lastChildLayout);
        }

        /**
         * Runs the child query synchronously through the ContentResolver and returns null when the
         * fragment is detached.
         */
        protected Cursor getChildrenCursor(final Cursor cursor) {
            Cursor c;
            if (getActivity() == null) {
                c = null;
            } else {
                final long time = System.currentTimeMillis();
                final ContentDescriptor d = getChildDescriptor(cursor);
                c = getActivity().getContentResolver().query(d.uri, d.projection, d.selection, d.selectionArgs, d.orderBy);
                // Looks for a saved child selection only until it has been found since the last
                // reload, using column 0 of both cursors as the id. For example, with savedGroupId
                // 7 and savedChildId 42, once group 7's children are queried and the row at index
                // 3 has id 42, childPos becomes 3 and groupPos becomes the group's position. The
                // check is posted, so it runs after this adapter call returns.
                if (savedChildId != -1 && childPos == -1) {
                    long groupId = cursor.getLong(0);
                    if (groupId == savedGroupId) {
                        while (c.moveToNext()) {
                            long childId = c.getLong(0);
                            if (childId == savedChildId) {
                                childPos = c.getPosition();
                                groupPos = cursor.getPosition();
                                handler.post(setItemChecked);
                                break;
                            }
                        }
                    }
                }
                Log.d("ValraZo", "AsyncTreeFragment#getChildrenCursor time=" + (System.currentTimeMillis() - time));
            }
            return c;
        }

        protected void bindGroupView(final View view, final Context context, final Cursor cursor, final boolean isExpanded) {
            AsyncTreeFragment.this.bindGroupView(view, context, cursor, isExpanded);
        }

        protected void bindChildView(final View view, final Context context, final Cursor cursor, final boolean isLastChild) {
            AsyncTreeFragment.this.bindChildView(view, context, cursor, isLastChild);
        }

    }

    /**
     * Populates passed view with group data.
     */
    protected abstract void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded);

    /**
     * Populates passed view with child data.
     */
    protected abstract void bindChildView(View view, Context context, Cursor cursor, boolean isMostRecentChild);

    /**
     * Returns descriptor of root content.
     */
    protected abstract ContentDescriptor getGroupDescriptor();

    /**
     * Returns descriptor of child content for specified root item.
     *
     * @param c cursor pointing on a root item
     */
    protected abstract ContentDescriptor getChildDescriptor(Cursor c);


    /**
     * Returns the ids of expanded groups in group order, or null before onCreateView has built the
     * adapter.
     */
    private long[] getExpandedIds() {
        long[] result;
        if (adapter != null) {
            final int length = adapter.getGroupCount();
            List<Long> expandedIds = new LinkedList<Long>();
            for (int i = 0; i < length; i++) {
                if (list.isGroupExpanded(i)) {
                    expandedIds.add(adapter.getGroupId(i));
                }
            }
            result = toLongArray(expandedIds);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * The ids are stored even when they cannot be applied yet, so onStart or the first query can
     * use them. Groups are only ever expanded, never collapsed; for example, ids {3, 9} over
     * groups with ids [9, 5, 3] expand positions 0 and 2.
     */
    private void restoreExpandedState(long[] expandedIds) {
        this.expandedIds = expandedIds;
        if (expandedIds != null && adapter != null) {
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                long gid = adapter.getGroupId(i);
                if (inArray(expandedIds, gid)) {
                    list.expandGroup(i);
                }
            }
        }
    }

    private static boolean inArray(long[] l, long needle) {
        boolean ans = false;
        for (long straw : l) {
            if (straw == needle) {
                ans = true;
                break;
            }
        }
        return ans;
    }

    /**
     * Last known expanded group ids, written by onStop, onSaveInstanceState and
     * restoreExpandedState; may be null.
     */
    private long[] expandedIds;

    private static long[] toLongArray(List<Long> l) {
        long[] ret = new long[l.size()];
        int i = 0;
        for (Long e : l) ret[i++] = e;
        return ret;
    }

    /**
     * Reads expansion from the live list before saving; onCreate reads back the same three keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        expandedIds = getExpandedIds();
        outState.putLongArray("ExpandedIds", expandedIds);
        outState.putLong("savedGroupId", savedGroupId);
        outState.putLong("savedChildId", savedChildId);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (expandedIds != null) {
            restoreExpandedState(expandedIds);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        expandedIds = getExpandedIds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            long[] expandedIds = savedInstanceState.getLongArray("ExpandedIds");
            if (expandedIds != null) {
                restoreExpandedState(expandedIds);
            }
            savedChildId = savedInstanceState.getLong("savedChildId");
            savedGroupId = savedInstanceState.getLong("savedGroupId");
        }
        // Needs an attached activity for its ContentResolver.
        handler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout, null);
        list = (ExpandableListView) view.findViewById(android.R.id.list);
        empty = view.findViewById(android.R.id.empty);
        hint = view.findViewById(android.R.id.hint);
        // A new adapter with no group cursor is built for every view, so a recreated view shows
        // groups only after the next reload completes.
        adapter = new Adapter(getActivity(), getCollapsedGroupLayout(), getExpandedGroupLayout(), getChildLayout(), getLastChildLayout());
        list.setAdapter(adapter);
        list.setOnGroupCollapseListener(this);
        list.setOnGroupExpandListener(this);
        // Single choice mode, so updateChecked marks exactly one row.
        list.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        updateLoadStatus(null);
        list.setOnGroupClickListener(this);
        list.setOnChildClickListener(this);
        return view;
    }

    private ContentObserver observer;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing lastRegisteredUri makes the next reload register an observer again, even for
        // the same uri.
        if (observer != null) getActivity().getContentResolver().unregisterContentObserver(observer);
        lastRegisteredUri = null;
    }

    private Uri lastRegisteredUri;

    /**
     * Positions are reset so that the saved ids are searched for again in the new cursors. A new
     * observer is made only when observeUri differs from the last one recorded.
     */
    public void reload() {
        groupPos = -1;
        childPos = -1;
        final ContentDescriptor d = getGroupDescriptor();
        if (!d.observeUri.equals(lastRegisteredUri)) {
            Log.d("ValraZo", "AsyncTreeFragment: registering ContentObserver");
            if (observer != null) getActivity().getContentResolver().unregisterContentObserver(observer);
            observer = new ContentObserver(handler) {
                @Override
                public boolean deliverSelfNotifications() {
                    return false;
                }

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    Log.d("ValraZo", "AsyncTreeFragment: refreshed through ContentObserver");
                    // The uri is unchanged here, so reload registers no new observer and only
                    // starts a new group query; notifyDataSetChanged refreshes the current views
                    // before the new cursor arrives.
                    AsyncTreeFragment.this.reload();
                    adapter.notifyDataSetChanged();
                }
            };
            // Recorded even when the activity is finishing and nothing gets registered, so later
            // reloads skip registration until onDestroyView clears it.
            lastRegisteredUri = d.observeUri;
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().getContentResolver().registerContentObserver(d.observeUri, true, observer);
            }
        }
        handler.startQuery(ROOT_TOKEN, d.uri, d.projection, d.selection, d.selectionArgs, d.orderBy);
    }

    public void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
        if (token == ROOT_TOKEN) {
            // Taken before setGroupCursor, so it is true only for the first cursor this adapter
            // receives.
            final boolean firstCursor = adapter.getCursor() == null;
            if (adapter.getCursor() != null && getActivity() != null && !getActivity().isFinishing()) {
                // The activity stops managing the outgoing cursor before the adapter is switched
                // to the new one.
                getActivity().stopManagingCursor(adapter.getCursor());
            }
            adapter.setGroupCursor(cursor);
            // The first groups of a new view get the expansion kept by onCreate or onStop, which
            // onStart could not apply to an empty adapter.
            if (firstCursor) {
                restoreExpandedState(expandedIds);
            }
            if (cursor != null && getActivity() != null && !getActivity().isFinishing()) {
                getActivity().startManagingCursor(cursor);
                // Restores a saved group-only selection once per reload. For example, with
                // savedGroupId 12 and group ids [4, 12, 30], groupPos becomes 1 and the row is
                // checked without rewriting the saved ids; if no group matches, groupPos stays -1.
                if (savedGroupId != -1 && savedChildId == -1 && groupPos == -1) {
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        long id = adapter.getGroupId(i);
                        if (id == savedGroupId) {
                            groupPos = i;
                            childPos = -1;
                            break;
                        }
                    }
                    setItemChecked(groupPos, childPos, false);
                }
            }
            // The new cursor is passed explicitly; when it is null, the adapter's cursor is null
            // too, so the hint shows.
            updateLoadStatus(cursor);
        } else {
            throw new UnsupportedOperationException("Unsupported token: " + token);
        }
    }

    /**
     * Same three states as the plain list: no cursor shows the hint, zero rows show the empty
     * view, and any rows show the list.
     */
    private void updateLoadStatus(Cursor c) {
        final Cursor checking = (c != null) ? c : adapter.getCursor();
        Log.d("ValraZo", "updateLoadStatus checking=" + checking);
        if (checking == null) {
            empty.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            if (hint != null) {
                hint.setVisibility(View.VISIBLE);
            }
        } else if (checking.getCount() == 0) {
            empty.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            if (hint != null) {
                hint.setVisibility(View.GONE);
            }
        } else {
            empty.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            if (hint != null) {
                hint.setVisibility(View.GONE);
            }
        }
    }

    protected abstract int getCollapsedGroupLayout(FragmentActivity ctx);

    protected abstract int getExpandedGroupLayout(FragmentActivity ctx);

    protected abstract int getChildLayout(FragmentActivity ctx);

    protected abstract int getLastChildLayout(FragmentActivity ctx);

    /**
     * Positions of the checked group and child; reset by reload and set by the id search or by
     * setItemChecked.
     */
    private int groupPos = -1;
    private int childPos = -1;

    /**
     * Ids of the selection, kept in the bundle; the setters let a caller preselect an item before
     * loading.
     */
    private long savedGroupId = -1;
    private long savedChildId = -1;

    public void setSavedGroupId(long savedGroupId) {
        this.savedGroupId = savedGroupId;
    }

    public void setSavedChildId(long savedChildId) {
        this.savedChildId = savedChildId;
    }

    protected void setItemChecked(int groupPos, int childPos) {
        setItemChecked(groupPos, childPos, true);
    }

    /**
     * With save true the ids are derived from the positions, for example (2, -1) clears
     * savedChildId and stores group 2's id. With save false only the positions change, which is
     * how saved ids are reapplied without being rewritten.
     */
    protected void setItemChecked(int groupPos, int childPos, boolean save) {
        this.groupPos = groupPos;
        this.childPos = childPos;
        if (save) {
            if (this.groupPos != -1) {
                if (this.childPos == -1) {
                    savedChildId = -1;
                    savedGroupId = getAdapter().getGroupId(this.groupPos);
                } else {
                    savedChildId = getAdapter().getChildId(this.groupPos, this.childPos);
                    savedGroupId = getAdapter().getGroupId(this.groupPos);
                }
            } else {
                savedChildId = -1;
                savedGroupId = -1;
            }
        }
        updateChecked();
    }

    /**
     * Converts the group and child positions to a flat list position; a child counts only while
     * its group is expanded, otherwise pos stays -1.
     */
    private void updateChecked() {
        int pos = -1;
        if (groupPos != -1) {
            if (childPos == -1) {
                pos = getList().getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPos));
            } else {
                if (getList().isGroupExpanded(groupPos)) {
                    pos = getList().getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPos, childPos));
                }
            }
        }
        getList().setItemChecked(pos, true);
    }

    /**
     * Expanding or collapsing shifts flat positions, so the checked row is recomputed.
     */
    public void onGroupCollapse(int i) {
        updateChecked();
    }

    public void onGroupExpand(int i) {
        updateChecked();
    }

    /**
     * Posted from getChildrenCursor; it reapplies the current positions without touching the saved
     * ids.
     */
    private Runnable setItemChecked = new Runnable() {
        public void run() {
            setItemChecked(groupPos, childPos, false);
        }
    };


}

/*
 * A fragment that shows a two-level expandable list from a content provider and keeps its
 * expansion and selection across reloads and recreation. reload() watches the group descriptor's
 * observeUri and starts an async group query. The result reaches onQueryComplete, which swaps the
 * adapter's group cursor. The adapter then queries each group's children synchronously through
 * getChildDescriptor. Expanded group ids and the checked group and child ids are saved as ids and
 * turned back into list positions as cursors arrive. Subclasses supply the layouts, the row
 * binding and the descriptors.
 */
package ru.seldalin.lists;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ResourceCursorTreeAdapter;

import java.util.LinkedList;
import java.util.List;

import ru.qualatix.common.lists.ContentDescriptor;
import ru.qualatix.db.NotifyingAsyncQueryHandler;
import ru.logs.Logs;

public abstract class AsyncTreeFragment extends Fragment implements NotifyingAsyncQueryHandler.AsyncQueryListener,
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener
{
	/**
	 * The only token passed to the query handler; onQueryComplete throws for any other token.
	 */
	public static final int ROOT_TOKEN = 1;
	public static final String TAG = "AsyncTreeFragment";

	private Adapter adapter;
	private ExpandableListView list;
	private final int layout;
	protected abstract int getCollapsedGroupLayout(Activity context);
	private int collapsedGroupLayout;
	/**
	 * Layout ids are asked from the subclass once and cached. A value of 0 counts as not yet
	 * asked, so a subclass returning 0 is asked again on every call. The first call needs an
	 * attached activity.
	 */
	public int getCollapsedGroupLayout() { if (collapsedGroupLayout == 0) collapsedGroupLayout = getCollapsedGroupLayout(getActivity()); return collapsedGroupLayout; }
	protected abstract int getExpandedGroupLayout(Activity context);
	private int expandedGroupLayout;
	public int getExpandedGroupLayout() { if (expandedGroupLayout == 0) expandedGroupLayout = getExpandedGroupLayout(getActivity()); return expandedGroupLayout; }

	protected abstract int getLastChildLayout(Activity context);
	private int lastChildLayout;
	public int getLastChildLayout() { if (lastChildLayout == 0) lastChildLayout = getLastChildLayout(getActivity()); return lastChildLayout;}
	protected abstract int getChildLayout(Activity context);
	private int childLayout;
	public int getChildLayout() { if (childLayout == 0) childLayout = getChildLayout(getActivity()); return childLayout;}

	protected abstract void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded);
	protected abstract void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild);
	protected abstract ContentDescriptor getGroupDescriptor();
	protected abstract ContentDescriptor getChildDescriptor(Cursor cursor);
	private View empty;
	private View hint;
	private NotifyingAsyncQueryHandler handler;
	private ContentObserver observer;
	private Uri lastRegisteredUri;

	public ExpandableListView getList() {
		return list;
	}

	protected AsyncTreeFragment(int layout) {
		this.layout = layout;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	private long[] expandedIds;

	/**
	 * Collects group ids rather than positions, so expansion survives reloads that move groups.
	 * For example, groups with ids 7, 9 and 12, with the last two open, give {9, 12}. Returns null
	 * before onCreateView creates the adapter.
	 */
	private long[] getExpandedIds() {
		long[] ret;
		if (adapter != null) {
			int length = adapter.getGroupCount();
			List<Long> ids = new LinkedList<Long>();
			for (int i = 0; i < length; i++) {
				if (list.isGroupExpanded(i)) {
					long id = adapter.getGroupId(i);
					ids.add(id);
				}
			}
			ret = toLongArray(ids);
		} else {
			ret = null;
		}

		return ret;
	}

	/**
	 * Expands each current group whose id is in ids; groups that are not listed are left as they
	 * are, not collapsed.
	 */
	private void restoreExpandedState(long[] ids) {
		// Kept even when there is no adapter yet, so onStart or the first group cursor can apply
		// the ids once the list exists.
		expandedIds = ids;
		if (ids != null && adapter != null) {
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				long id = adapter.getGroupId(i);
				if (inArray(ids, id)) {
					list.expandGroup(i);
				}
			}
		}
	}

	/**
	 * Linear scan over the array; an empty array gives false.
	 */
	private static boolean inArray(long[] array, long toFind) {
		boolean ret = false;
		for (long item : array) {
			if (item == toFind) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	private static long[] toLongArray(List<Long> list) {
		long[] ret = new long[list.size()];
		int i = 0;
		for (Long e : list)
			ret[i++] = e.longValue();
		return ret;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		expandedIds = getExpandedIds();
		// These key names must match the ones read back in onCreate.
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
		// Captured here as well, so a restart without saved instance state still has the current
		// expansion for onStart.
		expandedIds = getExpandedIds();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			long[] ids = savedInstanceState.getLongArray("ExpandedIds");
			if (ids != null) {
				// Runs before onCreateView, so the adapter is still null; this only stores the ids
				// for onStart and the first group cursor.
				restoreExpandedState(ids);
			}
			savedChildId = savedInstanceState.getLong("savedChildId");
			savedGroupId = savedInstanceState.getLong("savedGroupId");
		}
		// The handler is created here, so reload must not run before onCreate.
		handler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must contain android.R.id.list and android.R.id.empty; android.R.id.hint is
		// optional and is null-checked in updateLoadStatus.
		View ret = inflater.inflate(layout, null);
		list = (ExpandableListView) ret.findViewById(android.R.id.list);
		empty = ret.findViewById(android.R.id.empty);
		hint = ret.findViewById(android.R.id.hint);
		adapter = new Adapter(
				getActivity(),
				getCollapsedGroupLayout(),
				getExpandedGroupLayout(),
				getChildLayout(),
				getLastChildLayout()
		);
		list.setAdapter(adapter);
		list.setOnGroupCollapseListener(this);
		list.setOnGroupExpandListener(this);
		list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		// The adapter has no cursor yet, so this shows the hint and hides the list and empty views
		// until the first query returns.
		updateLoadStatus(null);

		list.setOnGroupClickListener(this);
		list.setOnChildClickListener(this);

		return ret;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (observer != null) {
			getActivity().getContentResolver().unregisterContentObserver(observer);
		}
		// Cleared so that the next reload registers an observer again.
		lastRegisteredUri = null;
	}

	public void refreshSimple() {
		if (Logs.enabled) Logs.d(TAG, "refreshSimple()");
		// Redraws from the current cursors without querying; false keeps the cached child cursors.
		getAdapter().notifyDataSetChanged(false);
	}

	public void reload() {
		if (Logs.enabled) Logs.d(TAG, "reload()");

		// Cleared so that onQueryComplete and getChildrenCursor resolve the selection again from
		// the saved ids against the new data.
		groupPos = -1;
		childPos = -1;

		ContentDescriptor d = getGroupDescriptor();

		// The observer is replaced only when the observed URI changes. The first call always
		// registers, because lastRegisteredUri starts as null.
		if (!(d.observeUri.equals(lastRegisteredUri))) {
			if (observer != null) {
				getActivity().getContentResolver().unregisterContentObserver(observer);
			}
			// Built on the query handler, so change callbacks are delivered through it. Each
			// change starts a full reload.
			observer = new ContentObserver(handler) {
				@Override
				public boolean deliverSelfNotifications() {
					return false;
				}

				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					reload();
				}
			};

			lastRegisteredUri = d.observeUri;
			if (getActivity() != null && !getActivity().isFinishing()) {
				// Passing true also reports changes to URIs below observeUri.
				getActivity().getContentResolver().registerContentObserver(
						d.observeUri,
						true,
						observer
				);
			}
		}

		handler.startQuery(ROOT_TOKEN,
				d.uri,
				d.projection,
				d.selection,
				d.selectionArgs,
				d.orderBy
		);
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (token == ROOT_TOKEN) {
			// Read before the cursor is swapped; this is true only for the first result after
			// onCreateView.
			boolean firstCursor = adapter.getCursor() == null;
			if (adapter.getCursor() != null && getActivity() != null && !getActivity().isFinishing()) {
				// The old cursor leaves the activity's management because setGroupCursor replaces
				// it; the new cursor is managed below.
				getActivity().stopManagingCursor(adapter.getCursor());
			}
			adapter.setGroupCursor(cursor);
			adapter.notifyDataSetChanged();
			// The first groups of a new view get the stored expansion, which onStart could not
			// apply to an empty adapter.
			if (firstCursor) {
				restoreExpandedState(expandedIds);
			}
			if (cursor != null && getActivity() != null && !getActivity().isFinishing()) {
				getActivity().startManagingCursor(cursor);
				// Only a group-level selection is restored here; a saved child is found in
				// getChildrenCursor. Because reload sets groupPos to -1, this runs once per
				// reload. If the id is gone, groupPos stays -1 and the check is cleared.
				if (savedGroupId != -1 && savedChildId == -1 && groupPos == -1) {
					for (int i = 0; i < adapter.getGroupCount(); i++) {
						if (adapter.getGroupId(i) == savedGroupId) {
							groupPos = i;
							childPos = -1;
							break;
						}
					}
					setItemChecked(groupPos, childPos, false);
				}
			}

			updateLoadStatus(cursor);
		} else {
			throw new UnsupportedOperationException("Unsupported token: " + token);
		}
	}

	/**
	 * Picks one of three states from the given cursor, or from the adapter's cursor when c is
	 * null. No cursor shows only the hint, zero rows show only the empty view, and any rows show
	 * only the list.
	 */
	private void updateLoadStatus(Cursor c) {
		Cursor checking;

		if (c != null) {
			checking = c;
		} else {
			checking = adapter.getCursor();
		}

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

	public class Adapter extends ResourceCursorTreeAdapter {
		public Adapter(Context context, int collapsedGroupLayout, int expandedGroupLayout, int childLayout, int lastChildLayout) {
			// Starts without a group cursor; onQueryComplete supplies one.
			super(context, null,
					collapsedGroupLayout,
					expandedGroupLayout,
					childLayout,
					lastChildLayout
			);
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			Cursor ret;
			// Without an activity there is no content resolver, so the group gets no children.
			if (getActivity() == null) {
				ret = null;
			} else {
				long start = System.currentTimeMillis();
				ContentDescriptor d = getChildDescriptor(groupCursor);
				// The child query runs synchronously on the calling thread.
				ret = getActivity().getContentResolver().query(
						d.uri,
						d.projection,
						d.selection,
						d.selectionArgs,
						d.orderBy
				);
				// Look up the saved child in the group it belongs to, to restore the checked position
				if (savedChildId != -1 && childPos == -1) {
					// Column 0 of both the group and child cursors is taken as the row id.
					long groupId = groupCursor.getLong(0);
					if (groupId == savedGroupId) {
						while (ret.moveToNext()) {
							if (ret.getLong(0) == savedChildId) {
								childPos = ret.getPosition();
								groupPos = groupCursor.getPosition();
								// Posted rather than called directly, so the check is applied
								// after the adapter has this child cursor. The runnable reads
								// groupPos and childPos when it runs.
								handler.post(setItemChecked);
								break;
							}
						}
					}
				}
			}
			return ret;
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
			AsyncTreeFragment.this.bindGroupView(view, context, cursor, isExpanded);
		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
			AsyncTreeFragment.this.bindChildView(view, context, cursor, isLastChild);
		}
	}

	/**
	 * Positions of the checked item in the current list, -1 for none. childPos -1 with a group
	 * position means the group row itself is checked.
	 */
	private int groupPos = -1;
	private int childPos = -1;
	/**
	 * Ids of the checked group and child that outlive reloads and instance state, -1 for none.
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
	 * With save true, the positions are also stored as ids through the adapter, so the selection
	 * can be found again later. With false, only the check moves, as when restoring. For example,
	 * (2, -1, true) stores the id of group 2 and clears the child id.
	 */
	protected void setItemChecked(int groupPos, int childPos, boolean save) {
		this.groupPos = groupPos;
		this.childPos = childPos;
		if (save) {
			if (groupPos != -1) {
				if (childPos == -1) {
					savedChildId = -1;
					savedGroupId = getAdapter().getGroupId(groupPos);
				} else {
					savedChildId = getAdapter().getChildId(groupPos, childPos);
					savedGroupId = getAdapter().getGroupId(groupPos);
				}
			} else {
				savedChildId = -1;
				savedGroupId = -1;
			}
		}
		updateChecked();
	}

	private Runnable setItemChecked = new Runnable() {
		@Override
		public void run() {
			setItemChecked(groupPos, childPos, false);
		}
	};

	/**
	 * Converts the positions into a flat list index. A child of a collapsed group has no row, so
	 * pos stays -1.
	 */
	private void updateChecked() {
		int pos = -1;
		if (groupPos != -1) {
			if (childPos != -1) {
				if (getList().isGroupExpanded(groupPos)) {
					pos = getList().getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPos, childPos));
				}
			} else {
				pos = getList().getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPos));
			}
		}
		//TODO проверить
		getList().setItemChecked(pos, true);
	}

	/**
	 * Expanding or collapsing a group shifts flat positions, so the check is recomputed.
	 */
	@Override
	public void onGroupCollapse(int i) {
		updateChecked();
	}

	@Override
	public void onGroupExpand(int i) {
		updateChecked();
	}
}

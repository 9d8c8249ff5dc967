package ru.qualatix.myreader.newimpl.feeds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import ru.qualatix.common.lists.AsyncTreeFragment;
import ru.qualatix.common.lists.ContentDescriptor;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.db.DatabaseTools;
import ru.qualatix.myreader.global.Global;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.model.adapters.FeedItem;
import ru.qualatix.myreader.newimpl.Styles;
import ru.qualatix.myreader.preferences.FeedPreferences;

/**
 * Tree of one account's feeds: the "all" row, the categories, tags and feeds without a category
 * as groups, and the feeds of each category as its children. Rows are filtered by the show type
 * and the show-all flag, which come from initFromArgs and then follow Global.
 */
public class FeedsFragment extends AsyncTreeFragment {

	private static final String FEED_ITEMS = "content://ru.qualatix.myreader.db/feed_items";

	/**
	 * Column order expected by DatabaseTools.mapRootItem.
	 */
	private static final String[] GROUP_PROJECTION = { "_id", "account_id", "str_id", "label",
			"last_post", "unread_posts", "total_posts", "starred_count", "shared_count", "type",
			"feed_count", "base_link" };
	private static final int GROUP_TYPE = 9;

	/**
	 * Column order expected by DatabaseTools.mapChildItem.
	 */
	private static final String[] CHILD_PROJECTION = { "_id", "str_id", "label", "last_post",
			"total_posts", "unread_posts", "starred_count", "shared_count", "liked_count",
			"base_link" };

	/**
	 * Implemented by the host activity.
	 */
	public interface FeedListListener {
		void onFeedClick(long id, FeedItem item);

		void onCatClick(long id, FeedItem item);

		void onTagClick(long id, FeedItem item);
	}

	private FeedListListener listener;
	private long accountId;
	private String accountLabel;
	private boolean showAll = true;
	private ShowType showType = ShowType.NORMAL;

	public FeedsFragment() {
		super(R.layout.feeds_tree);
	}

	/**
	 * Keys: accountId, accountLabel (optional; names the "all" row), showAll and showType (a
	 * ShowType name). Loads the tree.
	 */
	public void initFromArgs(Bundle args) {
		accountId = args.getLong("accountId");
		accountLabel = args.getString("accountLabel");
		showAll = args.getBoolean("showAll", true);
		showType = ShowType.valueOf(args.getString("showType"));
		reload();
	}

	/**
	 * The number of posts the post list would show for the item under the current filter: 0 means
	 * there is nothing to open. -1 means unknown (no item, or the LIKED filter, which FeedItem
	 * does not count).
	 */
	public int getPostNumber(FeedItem item) {
		if (item == null) {
			return -1;
		}
		switch (showType) {
		case NORMAL:
			return showAll ? item.total : item.unread;
		case STARRED:
			return item.starred;
		case SHARED:
			return item.shared;
		default:
			return -1;
		}
	}

	private BroadcastReceiver viewChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null || getActivity().isFinishing())
				return;
			showAll = Global.isShowAll();
			showType = Global.getType();
			reload();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (FeedListListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().registerReceiver(viewChangeReceiver, new IntentFilter(Global.VIEW_CHANGE));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(viewChangeReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		getList().setFastScrollEnabled(ValraZo.getSettings().isFastScroll());
		getList().setOnItemLongClickListener(feedSettings);
		return view;
	}

	/**
	 * A long press on a feed row (a feed without a category or the child of one) opens its
	 * FeedPreferences.
	 */
	private AdapterView.OnItemLongClickListener feedSettings = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			long packed = getList().getExpandableListPosition(position);
			int group = ExpandableListView.getPackedPositionGroup(packed);
			FeedItem item;
			if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				item = DatabaseTools.mapChildItem(getAdapter().getChild(group,
						ExpandableListView.getPackedPositionChild(packed)));
			} else {
				item = toGroupItem(getAdapter().getGroup(group));
				if (!"feed".equals(item.type)) {
					return false;
				}
			}
			startActivity(new Intent(getActivity(), FeedPreferences.class)
					.putExtra(FeedPreferences.FEED_ID, item.id).putExtra(FeedPreferences.FEED_NAME, item.label));
			return true;
		}
	};

	/**
	 * Rows without posts under the current filter are left out; null when nothing is filtered.
	 */
	private String getSelection() {
		switch (showType) {
		case STARRED:
			return "starred_count > 0";
		case SHARED:
			return "shared_count > 0";
		case LIKED:
			return "liked_count > 0";
		default:
			return showAll ? null : "unread_posts > 0";
		}
	}

	@Override
	protected ContentDescriptor getGroupDescriptor() {
		// The "all" row has sortid -1, so it comes first.
		return new ContentDescriptor(Uri.parse(FEED_ITEMS + "/" + accountId), Uri.parse(FEED_ITEMS),
				GROUP_PROJECTION, getSelection(), null, "sortid, label");
	}

	@Override
	protected ContentDescriptor getChildDescriptor(Cursor c) {
		// Only categories have feeds. The route takes the group id as a category id, so for a feed
		// row, whose id may equal some category's, the query is made to return nothing.
		String selection = "feed".equals(c.getString(GROUP_TYPE)) ? "0 = 1" : getSelection();
		return new ContentDescriptor(Uri.parse(FEED_ITEMS + "/" + accountId + "/" + c.getLong(0)),
				Uri.parse(FEED_ITEMS), CHILD_PROJECTION, selection, null, "label");
	}

	/**
	 * The "all" row is labelled with the account, or with a plain "all posts" when no label was
	 * given.
	 */
	private FeedItem toGroupItem(Cursor c) {
		FeedItem item = DatabaseTools.mapRootItem(c);
		if (item.id == 0) {
			String label = accountLabel != null && accountLabel.length() > 0 ? accountLabel
					: getString(R.string.lists_all_posts);
			item = new FeedItem(item.id, label, item.updated, item.unread, item.total, item.starred,
					item.shared, item.type, item.baseLink);
		}
		return item;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		FeedItem item = toGroupItem(cursor);
		bindRow(view, context, item, "feed".equals(item.type) ? ValraZo.getSettings().getFeedFontSize()
				: ValraZo.getSettings().getCatFontSize());
		// The list's own group indicator is off, so a group click can open the category; this icon
		// expands and collapses it instead.
		ImageView expander = (ImageView) view.findViewById(R.id.list_expander);
		if ("cat".equals(item.type) && item.id != 0) {
			final int groupPosition = cursor.getPosition();
			expander.setVisibility(View.VISIBLE);
			expander.setImageResource(isExpanded ? android.R.drawable.arrow_up_float
					: android.R.drawable.arrow_down_float);
			expander.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getList().isGroupExpanded(groupPosition)) {
						getList().collapseGroup(groupPosition);
					} else {
						getList().expandGroup(groupPosition);
					}
				}
			});
		} else {
			expander.setVisibility(View.INVISIBLE);
			expander.setOnClickListener(null);
		}
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		bindRow(view, context, DatabaseTools.mapChildItem(cursor), ValraZo.getSettings().getFeedFontSize());
	}

	private void bindRow(View view, Context context, FeedItem item, int fontSize) {
		TextView label = (TextView) view.findViewById(R.id.list_label);
		TextView count = (TextView) view.findViewById(R.id.list_count);
		label.setText(item.label);
		label.setTextSize(fontSize);
		Styles.READ_UNREAD_POST.applyStyle(context, label, item.unread > 0 ? R.style.ListRowUnread
				: R.style.ListRowRead);
		// The unread count, or under the starred and shared filters the number of those posts.
		int number = showType == ShowType.NORMAL ? item.unread : getPostNumber(item);
		count.setText(number >= 0 ? String.valueOf(number) : "");
		count.setTextSize(ValraZo.getSettings().getPostNumberFontSize());
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		setItemChecked(groupPosition, -1);
		FeedItem item = toGroupItem(getAdapter().getGroup(groupPosition));
		if ("feed".equals(item.type)) {
			listener.onFeedClick(id, item);
		} else if ("tag".equals(item.type)) {
			listener.onTagClick(id, item);
		} else {
			listener.onCatClick(id, item);
		}
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
			long id) {
		setItemChecked(groupPosition, childPosition);
		listener.onFeedClick(id, DatabaseTools.mapChildItem(getAdapter().getChild(groupPosition, childPosition)));
		return true;
	}

	@Override
	protected int getCollapsedGroupLayout(FragmentActivity ctx) {
		return R.layout.feeds_group_row;
	}

	@Override
	protected int getExpandedGroupLayout(FragmentActivity ctx) {
		return R.layout.feeds_group_row;
	}

	@Override
	protected int getChildLayout(FragmentActivity ctx) {
		return R.layout.feeds_child_row;
	}

	@Override
	protected int getLastChildLayout(FragmentActivity ctx) {
		return R.layout.feeds_child_row;
	}
}

/*
 * Adds a toolbar to the feed list with four buttons: sync, mark all as read, a starred/shared
 * filter and a show-all/unread switch. onCreateView builds the buttons, reads the icon resource
 * ids from the theme and wires the clicks. The clicks change SyncService or Global state. The
 * receiver registered in onCreate redraws the icons and labels from that state. initFromArguments
 * sets the account id and needs the view to exist first, because both refresh methods use the
 * buttons.
 */
package ru.qualatix.myreader.newimpl.feeds;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.global.Global;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.newimpl.toolbars.ToolbarButton;
import ru.qualatix.myreader.progress.ProgressDialog;
import ru.qualatix.myreader.services.MarkAsReadTask;
import ru.qualatix.myreader.system.SyncService;

public class FeedsToolbarFragment extends Fragment{

	private ToolbarButton btnSync;
	private ToolbarButton btnMark;
	private ToolbarButton btnFilter;
	private ToolbarButton btnShowing;
	/**
	 * Stays 0 until initFromArguments supplies an id, and refreshSyncStatus skips its work while
	 * it is 0.
	 */
	private long accountId;
	/**
	 * Icon resource ids, resolved from theme attributes in onCreateView. A missing attribute
	 * leaves 0.
	 */
	private int starred_shared;
	private int sstarred_shared;
	private int starred_sshared;
	private int showing_all;
	private int showing_unread;
	private int start;
	private int stop;
	
	public void initFromArguments(Bundle args) {
		// The current accountId is the fallback, so arguments without "accountId" keep the id
		// already set.
		accountId = args.getLong("accountId",accountId);
		refreshSyncStatus();		
		refreshShowStatuses();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated without a parent, so the layout's root layout params are not applied against
		// the container.
		View v = inflater.inflate(R.layout.toolbar_feeds, null);
		btnSync = (ToolbarButton)v.findViewById(R.id.btn_sync);
		btnMark = (ToolbarButton)v.findViewById(R.id.btn_mark_as_read);
		btnFilter = (ToolbarButton)v.findViewById(R.id.btn_starred_shared);
		btnShowing = (ToolbarButton)v.findViewById(R.id.btn_showing);

		TypedArray styles = getActivity().getTheme().obtainStyledAttributes(
	            new int[] {
	            		R.attr.i_starred_shared,
	            		R.attr.i_sstarred_shared,
	            		R.attr.i_starred_sshared,
	            		R.attr.i_showing_all,
	            		R.attr.i_showing_unread,
	            		R.attr.i_start_sync,
	            		R.attr.i_stop_sync	            		
	            });
		// Each index matches the attribute's position in the array above, so reordering one
		// without the other swaps icons.
		starred_shared = styles.getResourceId(0, 0);
		sstarred_shared = styles.getResourceId(1, 0);
		starred_sshared = styles.getResourceId(2, 0);
		showing_all = styles.getResourceId(3, 0);
		showing_unread = styles.getResourceId(4, 0);
		start = styles.getResourceId(5, 0);
		stop = styles.getResourceId(6, 0);		
		// The TypedArray is only released after all seven ids have been copied into fields.
		styles.recycle();
		
		btnSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// One button both starts and stops syncing, depending on whether SyncService
				// reports this account as running.
				if (SyncService.isRunning(accountId)) {
					SyncService.stopExecuting(accountId, getActivity());
				} else {
					SyncService.startSync(accountId, getActivity());
				}
			}
		});
		
		btnShowing.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Global.setShowAll(!Global.isShowAll(), getActivity());
			}
		});
		
		// When the isAskToMark setting is on, marking waits for a Yes in the dialog, and No just
		// closes it. Otherwise it runs at once.
		btnMark.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (ValraZo.getSettings().isAskToMark()) {
					new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.menu_mark_read)
					.setMessage(R.string.menu_mark_read_confirm)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							markAllAsRead();
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();
				} else {
					markAllAsRead();					
				}
			}
		});

		btnFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cycles NORMAL → STARRED → SHARED → NORMAL. The icon is not redrawn here but in
				// refreshShowStatuses.
				switch (Global.getType()) {
				case NORMAL:
					Global.setType(ShowType.STARRED, getActivity());
					break;
				case STARRED:
					Global.setType(ShowType.SHARED, getActivity());
					break;
				case SHARED:
					Global.setType(ShowType.NORMAL, getActivity());
					break;
				}
			}
		});
		refreshShowStatuses();
		return v;
	}

	protected void markAllAsRead() {
		// Runs a MarkAsReadTask for this account with the list type CAT and the current Global
		// type, shown through ProgressDialog.
		ProgressDialog.showProgressDialog(getActivity(),
				new MarkAsReadTask(accountId, 0L,
						PostListType.CAT, Global
								.getType(), null, null,
						null));
	}
	
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts can arrive after the fragment is detached or while its activity is
			// finishing, so the refresh is skipped then.
			if (getActivity() == null || getActivity().isFinishing())
				return;
			
			refreshShowStatuses();
			refreshSyncStatus();
		}
	};	

	private void refreshSyncStatus() {
		if (accountId != 0){
			if (SyncService.isRunning(accountId)) {
				btnSync.setText(R.string.stop);
				btnSync.setImageResource(stop);
			} else {
				btnSync.setText(R.string.sync);
				btnSync.setImageResource(start);
			}
		}
	}

	private void refreshShowStatuses() {
		// The filter icon shows the current mode, e.g. STARRED shows sstarred_shared.
		switch (Global.getType()) {
		case NORMAL:
			btnFilter.setImageResource(starred_shared);
			break;
		case STARRED:
			btnFilter.setImageResource(sstarred_shared);
			break;
		case SHARED:
			btnFilter.setImageResource(starred_sshared);
			break;
		}
		
		if (Global.isShowAll()) {
			btnShowing.setImageResource(showing_all);
		} else {
			btnShowing.setImageResource(showing_unread);
		}
		// Outside NORMAL, this check overrides the icon chosen above. For example, with SHARED and
		// show-all off, the icon first becomes showing_unread, then changes to showing_all and the
		// button is disabled.
		if (Global.getType() != ShowType.NORMAL) {
			btnShowing.setImageResource(showing_all);
			btnShowing.setEnabled(false);
		} else {
			btnShowing.setEnabled(true);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same receiver is registered for three actions, so sync start, sync completion and
		// settings changes all trigger both refreshes.
		getActivity().registerReceiver(statusReceiver, new IntentFilter("ru.qualatix.myreader.SyncStart"));
		getActivity().registerReceiver(statusReceiver, new IntentFilter("ru.qualatix.myreader.SyncComplete"));		
		getActivity().registerReceiver(statusReceiver, new IntentFilter("ru.qualatix.myreader.GlobalSettingsChanged"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A single unregisterReceiver removes all three registrations of statusReceiver.
		getActivity().unregisterReceiver(statusReceiver);
	}
}

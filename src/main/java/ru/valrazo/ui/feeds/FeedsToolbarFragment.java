/*
 * Toolbar for the feed list with three buttons: start or stop a full sync, switch between all and
 * unread items, and mark everything read. onCreateView inflates the buttons and reads icon
 * resource ids from the current theme. onCreate subscribes to full-sync events for the current
 * account, to filter-change broadcasts and to connection-mode changes. Each event only repaints
 * button labels and icons from the shared Sync and Settings state. The refresh methods touch the
 * buttons directly, so the buttons must exist before init or any callback runs.
 */
package ru.valrazo.ui.feeds;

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

import ru.qualatix.myreader.R;
import ru.valrazo.Init;
import ru.valrazo.ValraZo;
import ru.valrazo.Settings;
import ru.valrazo.async.AsyncTools;
import ru.valrazo.data.dao.StreamInfo;
import ru.valrazo.listeners.ModeListener;
import ru.valrazo.listeners.ModeListenerManager;
import ru.valrazo.model.Account;
import ru.valrazo.model.StreamType;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.sync.SyncListener;
import ru.valrazo.sync.newtasks.FullSyncTask;
import ru.valrazo.sync.newtasks.NewSyncTask;
import ru.valrazo.ui.post.TextImageButton;

public final class FeedsToolbarFragment extends Fragment implements SyncListener, ModeListener {
    /**
     * Resource ids resolved from theme attributes in onCreateView; 0 if the theme does not define
     * them.
     */
    private int showing_all;
    private int showing_unread;
    private int start;
    private int stop;

    /**
     * Last mode from ModeListenerManager; isOnline uses it only while alwaysOnline is null.
     */
    private boolean online;
    /**
     * When set, overrides the real connection mode (ModeListener)
     */
    private Boolean alwaysOnline;

    private TextImageButton btnShowing;
    private TextImageButton btnSync;

    public void init(Bundle args) {
        // An "online" argument pins the mode; without it the tracked mode applies again.
        if (args != null && args.containsKey("online")) {
            alwaysOnline = args.getBoolean("online");
        } else
            alwaysOnline = null;
        refreshSyncStatus();
        refreshShowStatuses();
    }

    public boolean isOnline() {
        // For example, alwaysOnline false with online true returns false.
        return alwaysOnline == null ? online : alwaysOnline.booleanValue();
    }

    /**
     * Implement ModeListener interface.
     */
    @Override
    public void onModeChange(boolean online) {
        if (getActivity() == null || getActivity().isFinishing())
            return;
        this.online = online;
        refreshSyncStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // No parent is passed, so the root's layout params from the XML are not applied during
        // inflation.
        View v = inflater.inflate(R.layout.toolbar_feeds, null);

        TextImageButton btnMark = (TextImageButton) v.findViewById(R.id.btn_mark_as_read);
        btnSync = (TextImageButton) v.findViewById(R.id.btn_sync);
        btnShowing = (TextImageButton) v.findViewById(R.id.btn_showing);
        TypedArray styles = getActivity()
                .getTheme()
                .obtainStyledAttributes(
                        new int[] { R.attr.i_starred_shared, R.attr.i_sstarred_shared, R.attr.i_starred_sshared,
                                R.attr.i_showing_all, R.attr.i_showing_unread, R.attr.i_start_sync, R.attr.i_stop_sync });
        // Indices follow the array above: 3 and 4 are the filter icons, 5 and 6 the sync icons.
        showing_all = styles.getResourceId(3, 0);
        showing_unread = styles.getResourceId(4, 0);
        start = styles.getResourceId(5, 0);
        stop = styles.getResourceId(6, 0);
        styles.recycle();
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button stops a running full sync for the current account or starts a
                // new one. The host activity must implement FeedsFragmentListener to supply the
                // reader.
                SyncItem item = new SyncItem(Init.get().account.id, Sync.FULL);
                if (Sync.isSyncing(item))
                    NewSyncTask.stopTask(item);
                else {
                    new FullSyncTask(Init.get().account.id,
                            ((FeedsFragment.FeedsFragmentListener) getActivity()).getReader())
                            .execute();
                }
            }
        });
        btnShowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the setting; the icon is repainted by refreshShowStatuses, which runs
                // from init, onCreateView and statusReceiver.
                Settings.setShowAll(!Settings.isShowAll());
            }
        });
        btnMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation depends on the askToMark setting; answering no does nothing.
                if (ValraZo.getSettings().askToMark) {
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.menu_mark_read)
                            .setMessage(R.string.menu_mark_read_confirm)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    markAllAsRead();
                                }
                            }).setNegativeButton(R.string.no, null).show();
                } else
                    markAllAsRead();
            }
        });
        refreshShowStatuses();

        return v;
    }

    private void markAllAsRead() {
        Account account = Init.get().account;
        // Marks the ALL stream of the current account read, using the reader supplied by the host
        // activity.
        AsyncTools.markAllAsRead(getActivity(), account,
                ((FeedsFragment.FeedsFragmentListener) getActivity()).getReader(),
                new StreamInfo(account.id, 0, StreamType.ALL, true), null, null, null);
    }

    private void refreshSyncStatus() {
        long accountId = Init.get().account.id;
        // Only the full sync of the current account switches the button to Stop; other sync kinds
        // leave it as Sync.
        if (Sync.isSyncing(new SyncItem(accountId, Sync.FULL))) {
            btnSync.setText(R.string.stop);
            btnSync.setImageResource(stop);
        } else {
            btnSync.setText(R.string.sync);
            btnSync.setImageResource(start);
        }
    }

    @Override
    public void onSyncStart(SyncItem item) {
        refreshSyncStatus();
    }

    @Override
    public void onSyncEnd(SyncItem item) {
        refreshSyncStatus();
    }

    private void refreshShowStatuses() {
        if (Settings.isShowAll())
            btnShowing.setImageResource(showing_all);
        else
            btnShowing.setImageResource(showing_unread);
        btnShowing.setEnabled(true);
    }

    /**
     * Repaints the filter icon on filter-change broadcasts, ignoring them once the activity is
     * gone or finishing.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getActivity().isFinishing())
                return;
            refreshShowStatuses();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribes only to the full sync of the account that is current when the fragment is
        // created.
        Sync.addListener(this, new SyncItem(Init.get().account.id, Sync.FULL));
        getActivity().registerReceiver(statusReceiver, new IntentFilter("ru.qualatix.myreader.prefix.FilterChange"));
        // The mode is read before subscribing, so isOnline has a value before the first callback.
        online = ModeListenerManager.isOnline();
        ModeListenerManager.addModeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver from the same activity it was registered on in onCreate.
        getActivity().unregisterReceiver(statusReceiver);
    }

}

package ru.qualatix.myreader.newimpl.posts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.global.Global;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;

/**
 * Title bar of the phone post list: the title of the feed or category and its number of unread
 * posts under the current filter, kept up to date as posts change.
 */
public class PostsTitlebarFragment extends Fragment {

    /**
     * Implemented by the hosts of a post list. This fragment does not call it: an empty list is
     * reported by PostsFragment through PostListListener.onEmpty().
     */
    public interface PostsTitlebarFragmentListener {
        void onEmpty();
    }

    private TextView title;
    private TextView count;

    private long accountId;
    private long parentId;
    private PostListType type;

    /**
     * Keys: parentTitle (optional), accountId, parentId and type (a PostListType name).
     */
    public void initFromArgs(Bundle args) {
        String parentTitle = args.getString("parentTitle");
        title.setText(parentTitle != null ? parentTitle : "");
        accountId = args.getLong("accountId");
        parentId = args.getLong("parentId");
        type = PostListType.valueOf(args.getString("type"));
        refreshCount();
    }

    private void refreshCount() {
        if (type == null) {
            return;
        }
        final PostListType type = this.type;
        final long accountId = this.accountId;
        final long parentId = this.parentId;
        new AsTask<Void, Void, Integer>(TaskExecutor.DEFAULT_EXECUTOR, Process.THREAD_PRIORITY_DEFAULT) {
            @Override
            protected String getLabel() {
                return "PostsTitlebarFragment/CountUnread";
            }

            @Override
            protected Integer doInBackground(Void... arg0) {
                return ValraZo.getReadDao().countUnread(type, accountId, parentId, Global.getType());
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (getActivity() == null) {
                    return;
                }
                // -1 means the count could not be read.
                count.setText(result >= 0 ? String.valueOf(result) : "");
            }
        }.execute();
    }

    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getActivity().isFinishing())
                return;
            refreshCount();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_titlebar, null);
        title = (TextView) v.findViewById(R.id.list_title);
        count = (TextView) v.findViewById(R.id.list_count);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One receiver under three filters: post statuses and the filter change the count.
        getActivity().registerReceiver(changeReceiver, new IntentFilter(Intents.POST_LIST_CHANGE));
        getActivity().registerReceiver(changeReceiver, new IntentFilter(Intents.ONE_POST_CHANGE));
        getActivity().registerReceiver(changeReceiver, new IntentFilter(Global.VIEW_CHANGE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(changeReceiver);
    }
}

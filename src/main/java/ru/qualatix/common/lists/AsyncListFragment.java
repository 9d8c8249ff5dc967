/*
 * Shows one asynchronously loaded list and switches between a hint view (no cursor yet), an empty
 * view (zero rows) and the list itself. An inner Adapter forwards the query descriptor, row layout
 * and row binding to the fragment's abstract methods, and reports each load back through
 * onCursorReady. The adapter is created in onCreate, so reload and onDestroy need onCreate to have
 * run first. The fragment never starts loading itself; a caller must call reload.
 */
package ru.qualatix.common.lists;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list fragment that represents fully asynchronous list.
 */
public abstract class AsyncListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView list;
    private View empty;
    private View hint;

    /**
     * Inflated in onCreateView; it must contain views with ids android.R.id.list and
     * android.R.id.empty, while android.R.id.hint is optional.
     */
    private final int layout;
    /**
     * Used as the id in the activity's support LoaderManager, so two fragments in one activity
     * with the same id would share a loader.
     */
    private final int loaderId;

    public ListView getList() {
        return list;
    }

    private Adapter adapter;

    public Adapter getAdapter() {
        return adapter;
    }

    public AsyncListFragment(int layout, int loaderId) {
        this.layout = layout;
        this.loaderId = loaderId;
    }

    public void reload() {
        adapter.reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Adapter constructor reads getActivity() and getRowLayout(), so it needs the fragment
        // to be attached, which holds by onCreate.
        adapter = new Adapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout, null);
        list = (ListView) view.findViewById(android.R.id.list);
        empty = view.findViewById(android.R.id.empty);
        hint = view.findViewById(android.R.id.hint);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // A view recreated after a load already finished would otherwise stay in the wrong state
        // until the next load arrives.
        updateLoadStatus();
        return view;
    }

    /**
     * No cursor shows only the hint, zero rows show only the empty view, and any rows show only
     * the list. The hint view may be absent from the layout and is checked for null; list and
     * empty are not.
     */
    private void updateLoadStatus() {
        if (adapter.getCursor() == null) {
            empty.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            if (hint != null) {
                hint.setVisibility(View.VISIBLE);
            }
        } else if (adapter.getCursor().getCount() == 0) {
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

    /**
     * Cached row layout resource; 0 means it has not been resolved yet, so the abstract getter
     * runs on first use.
     */
    private int rowLayout;

    public int getRowLayout() {
        if (rowLayout == 0) {
            rowLayout = getRowLayout(getActivity());
        }
        return rowLayout;
    }

    protected abstract int getRowLayout(FragmentActivity ctx);

    protected abstract ContentDescriptor getDescriptor();

    /**
     * Called after every load or reset; overriders should call super to keep the three views in
     * sync.
     */
    protected void onCursorReady(Cursor c) {
        updateLoadStatus();
    }

    /**
     * Inner class so it can reach the fragment's loaderId and its abstract methods.
     */
    public class Adapter extends AsyncCursorAdapter {
        public Adapter() {
            super(loaderId, getActivity(), getRowLayout());
        }

        protected ContentDescriptor getDescriptor() {
            return AsyncListFragment.this.getDescriptor();
        }

        protected void onCursorReady(Cursor c) {
            super.onCursorReady(c);
            AsyncListFragment.this.onCursorReady(c);
        }

        public void bindView(View view, Context context, Cursor cursor) {
            AsyncListFragment.this.bindView(view, context, cursor);
        }
    }

    protected abstract void bindView(View view, Context context, Cursor cursor);

}

/*
 * Fragment form of the same asynchronous list. The adapter is made once in onCreate. Each
 * onCreateView then inflates the layout, rebinds the list, empty and hint fields to the new views,
 * and reattaches that adapter. updateLoadStatus chooses which view is visible when the view is
 * created and on each cursor the adapter reports. Subclasses supply the descriptor, row binding,
 * row layout and click handling, and start loading with reload().
 */
package ru.seldalin.lists;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.qualatix.common.lists.ContentDescriptor;

/**
 * Фрагмент со списком, данные для которого загружаются асинхронно.
 * 
 */
public abstract class AsyncListFragment extends Fragment implements AdapterView.OnItemClickListener {

	private final int layout;
	private final int loaderId;

	private ListView list;
	private Adapter adapter;
	private View empty;
	/**
	 * May be null when the layout has no hint view, so each use is guarded.
	 */
	private View hint;
	private int rowLayout;

	/**
	 * Получить объект ListView
	 */
	public ListView getList() {
		return list;
	}

	/**
	 * Получить адаптер
	 */
	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * @param layout лейаут, включающий список
	 * @param loaderId идентификатор загрузчика
	 */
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
		// Creating the adapter here, before any view exists, lets it outlive view recreation. Its
		// constructor needs getActivity(), which is already set at this point.
		this.adapter = new Adapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout params are not resolved against
		// container.
		View content = inflater.inflate(layout, null);
		this.list = (ListView) content.findViewById(android.R.id.list);
		this.empty = content.findViewById(android.R.id.empty);
		this.hint = content.findViewById(android.R.id.hint);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// Reflects whatever cursor the adapter already holds, for example showing the hint when
		// nothing has loaded yet.
		updateLoadStatus();
		return content;
	}

	private void updateLoadStatus() {
		// With no cursor only the hint shows, with a zero-row cursor only the empty view shows,
		// and with any rows only the list shows. The empty and list views must be present in the
		// layout.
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

	// асинхронно срабатывает этот метод
	protected void onCursorReady(Cursor cursor) {
		updateLoadStatus();
	}

	/**
	 * Получить идентификатор лейаута ряда в списке
	 */
	public int getRowLayout() {
		// Zero marks the value as not yet requested; the host activity is passed to the subclass.
		if (rowLayout == 0) {
			rowLayout = getRowLayout(getActivity());
		}
		return rowLayout;
	}

	/**
	 * Переопределяемый метод. Вызывается для загрузки данных.
	 */
	protected abstract ContentDescriptor getDescriptor();

	protected abstract void bindView(View view, Context context, Cursor cursor);

	/**
	 * Вернуть идентификатор лейаута ряда в списке. Можно подставлять
	 * разный идентификатор в зависимости от экрана или
	 * настроек/предпочтений.
	 * 
	 * @param activity активити
	 */
	protected abstract int getRowLayout(Activity activity);

	/**
	 * Адаптер списка
	 */
	public class Adapter extends AsyncCursorAdapter {

		public Adapter() {
			// Here getRowLayout() resolves to the fragment's method. The host must be a
			// FragmentActivity for the superclass cast.
			super(AsyncListFragment.this.loaderId, getActivity(), getRowLayout());
		}

		@Override
		protected ContentDescriptor getDescriptor() {
			return AsyncListFragment.this.getDescriptor();
		}

		@Override
		protected void onCursorReady(Cursor cursor) {
			super.onCursorReady(cursor);
			AsyncListFragment.this.onCursorReady(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			AsyncListFragment.this.bindView(view, context, cursor);
		}
	}

}

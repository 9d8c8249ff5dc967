/*
 * Activity that lists rows loaded in the background by its inner Adapter. onCreate sets the
 * layout, finds the list, empty and hint views by their android ids, and attaches the adapter.
 * updateLoadStatus switches their visibility when the activity is created and again each time the
 * adapter reports a cursor. Subclasses supply the descriptor, row binding, row layout and item
 * click handling, and the shown code starts loading only through reload().
 */
package ru.seldalin.lists;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.qualatix.common.lists.ContentDescriptor;

/**
 * ListActivity, данные для которой загружаются асинхронно.
 *
 */
public abstract class AsyncListActivity extends FragmentActivity 
	implements AdapterView.OnItemClickListener {

	private View empty;
	/**
	 * Optional, because the layout may omit the hint view, so each use checks for null.
	 */
	private View hint;
	private final int layout;
	private final int loaderId;
	
	private ListView list;
	private Adapter adapter;	
	/**
	 * Zero means not yet computed; see getRowLayout().
	 */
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
	public AsyncListActivity(int layout, int loaderId) {
		this.layout = layout;
		this.loaderId = loaderId;
	}
	
	/**
	 * Works only after onCreate, because the adapter is created there.
	 */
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
		setContentView(layout);
		// The adapter constructor asks for the row layout, so getRowLayout(FragmentActivity) runs
		// at this point.
		this.adapter = new Adapter();
		this.list = (ListView) findViewById(android.R.id.list);
		this.empty = findViewById(android.R.id.empty);
		this.hint = findViewById(android.R.id.hint);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// No load has finished yet, so the cursor is null and only the hint is shown.
		updateLoadStatus();
	}
	
	/**
	 * There are three states: with no cursor only the hint shows, with a zero-row cursor only the
	 * empty view shows, and with any rows only the list shows. The empty and list views must exist
	 * in the layout.
	 */
	private void updateLoadStatus(){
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
	protected void onCursorReady(Cursor cursor){
		updateLoadStatus();
	}
	
	/**
	 * Получить идентификатор лейаута ряда в списке
	 */
	public int getRowLayout() {
		// Caches the subclass value, so a subclass that returns 0 is asked again on every call.
		if (rowLayout == 0) {
			rowLayout = getRowLayout(this);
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
	 * разный идентификатор в зависимости от экрана или настроек/предпочтений.
	 * 
	 * @param activity активити
	 */
	protected abstract int getRowLayout(FragmentActivity activity);

	/**
	 * Адаптер списка
	 */
	public class Adapter extends AsyncCursorAdapter {
		
		public Adapter() {
			super(AsyncListActivity.this.loaderId, AsyncListActivity.this, getRowLayout());
		}

		@Override
		public Cursor getItem(int position) {
			// CursorAdapter.getItem returns the adapter's cursor moved to position, which is why
			// the cast holds.
			return (Cursor) super.getItem(position);
		}

		@Override
		protected ContentDescriptor getDescriptor() {
			return AsyncListActivity.this.getDescriptor();
		}
		
		@Override
		protected void onCursorReady(Cursor cursor){
			super.onCursorReady(cursor);
			AsyncListActivity.this.onCursorReady(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			AsyncListActivity.this.bindView(view, context, cursor);
		}
	}
}

/*
 * Displays a single post through a PostFragment and adds the options and mode menus around it.
 * Theme, title bar and orientation are applied before super.onCreate. Without mounted external
 * storage it defers to UnmountedActivity and finishes. Otherwise it passes the intent extras to
 * the fragment along with whether state is being restored. While the options menu is open, an
 * ExtendedMenu view floats at the top of the screen as its own window, added when the menu is
 * prepared and removed when it closes. Menu choices change online mode, image fitting or the
 * content source, and key events reach the fragment before the activity.
 */
package ru.qualatix.myreader.feeds;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.newimpl.Theme;
import ru.qualatix.myreader.newimpl.post.PostFragment;
import ru.qualatix.myreader.text.processing.TextSettings;
import ru.qualatix.widgets.OnlineMode;

public final class PostActivity extends FragmentActivity implements
		PostFragment.PostFragmentListener {

	/**
	 * Static and shared by every instance; true only between onResume and onPause.
	 */
	private static boolean active;

	/**
	 * Overlay built over the fragment in onCreate and added to the window manager while the
	 * options menu is shown.
	 */
	private ExtendedMenu topMenu;

	private PostFragment fragment;

	/**
	 * onPrepareOptionsMenu can run more than once while the menu is open; this flag stops the same
	 * view being added twice and is cleared after its removal.
	 */
	private boolean topMenuAdded;

	/**
	 * Set by the mode item just before opening the context menu, so only that request inflates the
	 * modes menu. It is reset after one use, and any other context menu stays empty.
	 */
	private boolean manualMenu = false;

	public static boolean isActive() {
		return active;
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Theme theme = ValraZo.getSettings().getTheme();
		setTheme(theme.themeResourceId);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int orientation = ValraZo.getSettings().getDisplayOrienation();

		// Any orientation value other than 5 is requested, as in the feed list.
		if (orientation != 5)
			setRequestedOrientation(orientation);
		super.onCreate(savedInstanceState);
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// UnmountedActivity opens unless its closed flag is set; this activity finishes either
			// way.
			if (!UnmountedActivity.isClosed()) {
				startActivity(new Intent(PostActivity.this,
						UnmountedActivity.class));
			}
			finish();
		} else {

			// FLAG_FORCE_NOT_FULLSCREEN is cleared as well, so it cannot override the fullscreen
			// flag.
			if (ValraZo.getSettings().isFullScreen()) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}

			setContentView(R.layout.activity_post);
			fragment = (PostFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_post);
			// The second argument is true when the activity is recreated from saved state.
			fragment.initFromArgs(getIntent().getExtras(),
					(savedInstanceState == null) ? false : true);

			topMenu = new ExtendedMenu(fragment, this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.post_menu, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.menu_web_rss);
		// The item offers whichever source is not shown: RSS while the mobilized page is loaded,
		// web otherwise.
		if (fragment.isMobilizedLoaded()) {
			item.setTitle(getString(R.string.show_rss));
		} else {
			item.setTitle(getString(R.string.show_web));
		}

		item = menu.findItem(R.id.menu_offline);
		// The title shows the current mode, e.g. the choose-mode text followed by the online text.
		switch (ValraZo.getSettings().getMode()) {
		case ONLINE:
			item.setTitle(getString(R.string.choose_mode) + " "
					+ getString(R.string.choose_mode_online));
			break;
		case WIFI:
			item.setTitle(getString(R.string.choose_mode) + " "
					+ getString(R.string.choose_mode_wifi));
			break;
		case OFFLINE:
			item.setTitle(getString(R.string.choose_mode) + " "
					+ getString(R.string.choose_mode_offline));
			break;
		}

		item = menu.findItem(R.id.menu_fit_images);
		if (ValraZo.getSettings().isFitImages()) {
			item.setTitle(R.string.fit_disable);
		} else {
			item.setTitle(R.string.fit_enable);
		}
		if (!topMenuAdded) {
			WindowManager windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
			// Full-width, wrap-height translucent window at the top; FLAG_NOT_FOCUSABLE keeps key
			// focus away from the overlay.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.TOP;
			params.alpha = 0.9f;
			params.windowAnimations = R.style.TitleBarAnimation;
			topMenu.onShow();
			windowManager.addView(topMenu, params);
			topMenuAdded = true;
		}

		MenuItem reload = menu.findItem(R.id.menu_reload);
		// Reload is offered only when the fragment reports that a refresh is needed.
		if (fragment.isRefreshNeeded()) {
			reload.setVisible(true);
		} else {
			reload.setVisible(false);
		}

		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);

		WindowManager windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
		// Removes the view added in onPrepareOptionsMenu; clearing the flag lets the next menu
		// opening add it again.
		windowManager.removeView(topMenu);
		topMenuAdded = false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (manualMenu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.modes_menu, menu);
			manualMenu = false;
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The superclass result is ignored and every item is reported handled. Mode items from the
		// context menu arrive here too.
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		case R.id.mode_online: {
			ValraZo.getSettings().setMode(OnlineMode.ONLINE);
			break;
		}
		case R.id.mode_wifi: {
			ValraZo.getSettings().setMode(OnlineMode.WIFI);
			break;
		}
		case R.id.mode_offline: {
			ValraZo.getSettings().setMode(OnlineMode.OFFLINE);
			break;
		}
		case R.id.menu_web_rss: {
			if (fragment.isMobilizedLoaded())
				fragment.loadRss();
			else
				fragment.loadWeb();
			break;
		}
		case R.id.menu_share_text: {
			fragment.sendText();
			break;
		}
		case R.id.menu_reload: {
			fragment.markFresh();
			break;
		}
		case R.id.menu_copy_text: {
			fragment.copyText();
			break;
		}
		case R.id.menu_offline: {
			// The flag must be set before openContextMenu, since onCreateContextMenu checks it
			// during that call.
			manualMenu = true;
			this.fragment.openContextMenu();
			break;
		}
		case R.id.menu_fit_images: {
			ValraZo.getSettings().setFitImages(
					!ValraZo.getSettings().isFitImages());
			// The pages read the value from TextSettings, set when the pager was built.
			TextSettings.fitImages = ValraZo.getSettings().isFitImages();
			this.fragment.reload();
			break;
		}
		}
		return true;
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// The fragment gets the first chance; the activity's default handling runs only when the
		// fragment does not consume the event.
		return fragment.dispatchActivityKeyEvent(event)
				|| super.dispatchKeyEvent(event);
	}

	@Override
	public void goToList() {
		finish();
	}

	@Override
	public void onPostSwitched(int pos) {
		// The result carries the fragment's current position, not the pos argument. Any exception
		// while building it is ignored, leaving an earlier result in place.
		try {
			setResult(RESULT_OK, new Intent().putExtra("pos",
					fragment.getPosition()));
		} catch (Exception e) {
		}
	}

}

/*
 * Shows the feed list for one account and routes taps on its rows to the post lists. It hosts
 * three fragments from the layout (feed list, toolbar and title bar) and starts all three from one
 * shared Bundle. That Bundle is built from the global show-all and type state and the inherited
 * account and pro values. Theme, orientation and window feature are applied around super.onCreate.
 * A missing external storage sends the user to UnmountedActivity instead. Theme changes, settings
 * changes and storage-change broadcasts all take effect by finishing and relaunching this
 * activity's intent.
 */
package ru.qualatix.myreader.feeds;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import ru.qualatix.common.RegistrationTools;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.about.AboutActivity;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.errors.UncaughtExceptionHandler;
import ru.qualatix.myreader.feeds.tasks.CopyStorageTask;
import ru.qualatix.myreader.global.Global;
import ru.qualatix.myreader.model.adapters.FeedItem;
import ru.qualatix.myreader.newimpl.MainActivity;
import ru.qualatix.myreader.newimpl.Theme;
import ru.qualatix.myreader.newimpl.feeds.FeedsFragment;
import ru.qualatix.myreader.newimpl.feeds.FeedsTitleFragment;
import ru.qualatix.myreader.newimpl.feeds.FeedsToolbarFragment;
import ru.qualatix.myreader.preferences.ReaderPreferences;
import ru.qualatix.myreader.progress.ProgressDialog;
import ru.qualatix.myreader.system.SyncService;

public final class OldFeedsActivity extends MainActivity implements FeedsFragment.FeedListListener {

	/**
	 * Request code for the preferences screen, matched again in onActivityResult.
	 */
	public static final int SETTINGS_CHANGE = 2;

	private FeedsFragment feeds;

	private FeedsToolbarFragment toolbar;

	private FeedsTitleFragment title;

	/**
	 * Theme resource id this instance was built with; updateTheme compares the saved setting
	 * against it to decide whether a restart is needed.
	 */
	private int currentTheme;
	/**
	 * Static, so it is shared by every instance: true between onResume and onPause, and read
	 * through isActive.
	 */
	private static boolean active;
	/**
	 * Set only on the mounted path of onCreate, so onDestroy ends a Flurry session only when one
	 * was started; the unmounted path finishes without one.
	 */
	private boolean flurryStarted = false;

	public static boolean isActive() {
		return active;
	}
	
	private BroadcastReceiver storageChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Restarts by finishing and relaunching the intent with the selected account, re-read
			// from the new storage, since the move may have given it a new id. The check stops a
			// second copy from starting while this one is already closing.
			if (!isFinishing()) {
				finish();
				startActivity(getIntent().putExtra("account", ValraZo.getSettings().getSelectedAccount()));
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FlurryAgent.setReportLocation(false);
		// The theme has to be set before super.onCreate and setContentView so the inflated views
		// pick it up.
		Theme theme = ValraZo.getSettings().getTheme();
		this.setTheme(theme.themeResourceId);
		currentTheme = theme.themeResourceId;
		int orientation = ValraZo.getSettings().getDisplayOrienation();

		// Any orientation value other than 5 is requested; with 5 the default is left in place.
		if (orientation != 5)
			setRequestedOrientation(orientation);
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		UncaughtExceptionHandler.checkException(this);
		setContentView(R.layout.feeds_list);

		feeds = (FeedsFragment) getSupportFragmentManager().findFragmentById(
				R.id.fragment_feeds);
		toolbar = (FeedsToolbarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_toolbar);
		title = (FeedsTitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_titlebar);

		// Right-handed mode removes the toolbar fragment's view and re-adds it, which puts it last
		// in the LinearLayout. The code falls back to main_list when the inflated layout has no
		// main_container.
		if (ValraZo.getSettings().isRightHanded()) {
			LinearLayout main = (LinearLayout) findViewById(R.id.main_container);
			if (main == null) {
				main = (LinearLayout) findViewById(R.id.main_list);
			}
			View buttons = findViewById(R.id.fragment_toolbar);
			main.removeView(buttons);
			main.addView(buttons);
		}

		// Registered before the storage check, so the unconditional unregister in onDestroy always
		// has a matching registration, even when the unmounted path finishes at once.
		this.registerReceiver(this.storageChangeReceiver, new IntentFilter(
				"ru.qualatix.myreader.StorageChange"));

		// When the closed flag is set, it is reset instead of opening UnmountedActivity again;
		// this activity finishes in either case.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (!UnmountedActivity.isClosed()) {
				Intent intent = new Intent(OldFeedsActivity.this,
						UnmountedActivity.class);
				intent.putExtra("root", true);
				startActivity(intent);
			} else
				UnmountedActivity.setClosed(false);
			finish();
		} else {
			if (pro) {
				FlurryAgent.onStartSession(this, "FLURRY_PRO_API_KEY");
			} else {
				FlurryAgent.onStartSession(this, "FLURRY_FREE_API_KEY");
				// In the non-pro build an ad view is inserted right after the feed fragment, e.g.
				// a fragment at index 0 puts the ad at index 1.
				ViewGroup container = (ViewGroup) findViewById(R.id.main_list);

				int index = container
						.indexOfChild(findViewById(R.id.fragment_feeds));
				RegistrationTools.addAdView(this, container, index + 1);
			}
			flurryStarted = true;
			// All three fragments get the same Bundle, so they agree on account, filter and pro
			// state.
			Bundle args = toArguments();
			feeds.initFromArgs(args);
			toolbar.initFromArguments(args);
			title.initFromArgs(args);
			cancelNotification();
		}
	}

	/**
	 * Reads the static Global state at call time; showType is stored as the enum's name string.
	 */
	private Bundle toArguments() {
		Bundle args = new Bundle();
		args.putBoolean("showAll", Global.isShowAll());
		// The intent's account, which the post lists and notifications use too.
		args.putLong("accountId", account.id);
		args.putString("accountLabel", account.label);
		args.putString("showType", Global.getType().name());
		args.putBoolean("pro", pro);

		return args;
	}

	private void cancelNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The notification id is derived from the account id, so only this account's sync-success
		// notification is removed.
		nm.cancel(SyncService.getSyncSuccessNotificationId(account.id));
	}

	@Override
	protected void onDestroy() {
		if (flurryStarted) {
			FlurryAgent.onEndSession(this);
		}
		this.unregisterReceiver(storageChangeReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume as well as at creation, clearing a notification that arrived while
		// the list was hidden.
		cancelNotification();
		// Picks up a theme changed elsewhere while this activity was paused, restarting if it
		// differs.
		updateTheme();
		active = true;
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SETTINGS_CHANGE: {
			// When reRead reports a change, a CopyStorageTask runs under a progress dialog with
			// the current save-to-SD flag. Otherwise the activity restarts so the other settings
			// take effect.
			boolean changed = ValraZo.getSettings().reRead();
			if (changed) {
				ProgressDialog.showProgressDialog(this,
						new CopyStorageTask(ValraZo.getSettings()
								.isSaveDataToSD()));
			} else {
				finish();
				startActivity(getIntent());
			}
			break;
		}
		}
	}

	/**
	 * Returns true when it triggered a restart; a setting equal to currentTheme leaves the
	 * activity as it is.
	 */
	private boolean updateTheme() {
		boolean changed = false;
		Theme theme = ValraZo.getSettings().getTheme();

		if (theme.themeResourceId != currentTheme) {
			finish();
			startActivity(getIntent());
			changed = true;
		}
		return changed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.feeds_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean res = super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.menu_buy);
		// The buy item is visible only in the non-pro build.
		if (pro) {
			item.setVisible(false);
		} else {
			item.setVisible(true);
		}
		return res;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Log.d("ValraZo", "menuSelected " + item.getItemId());
		switch (item.getItemId()) {
		case R.id.menu_clear: {
			clearCache();
			return true;
		}
		case R.id.menu_accounts: {
			selectAccount();
			return true;
		}
		case R.id.menu_settings: {
			Intent intent = new Intent(this, ReaderPreferences.class);
			intent.putExtra("pro", pro);
			startActivityForResult(intent, SETTINGS_CHANGE);
			return true;
		}
		// Each theme item saves the choice and then calls updateTheme, so picking the theme
		// already in use causes no restart.
		case R.id.theme_light: {
			ValraZo.getSettings().setTheme(Theme.LIGHT);
			updateTheme();
			return true;
		}
		case R.id.theme_dark: {
			ValraZo.getSettings().setTheme(Theme.DARK);
			updateTheme();
			return true;
		}
		case R.id.theme_light_min: {
			ValraZo.getSettings().setTheme(Theme.LIGHT_MIN);
			updateTheme();
			return true;
		}
		case R.id.theme_dark_min: {
			ValraZo.getSettings().setTheme(Theme.DARK_MIN);
			updateTheme();
			return true;
		}
		case R.id.theme_night_min: {
			ValraZo.getSettings().setTheme(Theme.NIGHT_MIN);
			updateTheme();
			return true;
		}
		case R.id.menu_feedback: {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://feedback.example"));
			startActivity(browserIntent);
			return true;
		}
		case R.id.menu_about: {
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		case R.id.menu_buy: {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://market.android.com/details?id="
							+ "ru.qualatix.myreaderpro")));
			return true;
		}
		}
		// Ids not handled above go to the superclass.
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Returns false when the item has no posts, so the callers open nothing. With exactly one post
	 * it also sets onePost, e.g. 1 post gives true plus the extra, and 5 posts give true alone.
	 */
	private boolean addOneArticleInfo(FeedItem item, Intent intent) {
		int num = feeds.getPostNumber(item);
		if (num == 0)
			return false;
		if (num == 1) {
			intent.putExtra("onePost", true);
		}
		return true;
	}

	/**
	 * Opens the posts of one feed, tagged with the FEED list type and the account id.
	 */
	public void onFeedClick(long feedId, FeedItem item) {
		Intent intent = new Intent(this, PostsActivity.class);
		intent.putExtra("parentId", feedId);
		intent.putExtra("parentTitle", item.label);
		intent.putExtra("type", PostListType.FEED.name());
		intent.putExtra("pro", pro);
		if (addOneArticleInfo(item, intent))
			startActivity(addAccountIdExtra(intent));
	}

	public void onCatClick(long id, FeedItem item) {
		Intent intent = new Intent(this, PostsActivity.class);
		intent.putExtra("type", PostListType.CAT.name());
		intent.putExtra("parentId", id);
		// The title extra is added only when both the item and its label are present.
		if (item != null && item.label != null)
			intent.putExtra("parentTitle", item.label);
		intent.putExtra("pro", pro);
		if (addOneArticleInfo(item, intent))
			startActivity(addAccountIdExtra(intent));
	}

	@Override
	public void onTagClick(long id, FeedItem item) {
		Intent intent = new Intent(this, PostsActivity.class);
		// Tags open with the CAT list type, the same as categories.
		intent.putExtra("type", PostListType.CAT.name());
		intent.putExtra("parentId", id);
		intent.putExtra("parentTitle", item.label);
		intent.putExtra("pro", pro);
		if (addOneArticleInfo(item, intent))
			startActivity(addAccountIdExtra(intent));
	}

	/**
	 * Mutates and returns the same intent so it can be passed straight to startActivity.
	 */
	public Intent addAccountIdExtra(Intent i) {
		i.putExtra("accountId", account.id);
		return i;
	}
}

/*
 * The callback context for the sync engine running inside SyncService. It supplies the DAO,
 * engine, post storage and helpers, and turns sync events into broadcasts, status bar
 * notifications, toasts and activity launches. The shared running set holds the ids of accounts
 * being synced; each success or failure removes its account, and the service stops once the set is
 * empty. Progress, success and error notifications use per-account ids from SyncService, and each
 * event cancels the ones that no longer apply. Whether a feed screen is active decides between a
 * status bar notification and acting directly in the UI.
 */
package ru.qualatix.myreader.system;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.CancellationException;

import ru.qualatix.common.ExceptionTools;
import ru.qualatix.common.RegistrationTools;
import ru.qualatix.common.UiUtils;
import ru.qualatix.greader.UnauthorizedException;
import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.accounts.AccountExpiredActivity;
import ru.qualatix.myreader.db.DataDescriptor;
import ru.qualatix.myreader.errors.ErrorHandler;
import ru.qualatix.myreader.errors.RetryDialog;
import ru.qualatix.myreader.errors.UncaughtExceptionHandler;
import ru.qualatix.myreader.feeds.OldFeedsActivity;
import ru.qualatix.myreader.feeds.PostActivity;
import ru.qualatix.myreader.feeds.PostsActivity;
import ru.qualatix.myreader.mobilizers.Mobilizers;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.newimpl.StorageTools;
import ru.qualatix.myreader.newimpl.twopane.TwoPanesActivity;
import ru.qualatix.myreader.text.processing.TextSourceHelper;
import ru.qualatix.myreader.text.servers.TinyHttpServer;
import ru.qualatix.sync.SyncContext;
import ru.qualatix.sync.SyncDao;
import ru.qualatix.sync.SyncEngine;
import ru.qualatix.sync.SyncTaskType;

public class SyncContextImpl implements SyncContext {
	private final SyncService ctx;
	private final SyncDao dao;
	private final SyncEngine engine;
	/**
	 * Ids of accounts with a sync in progress, passed in by the service and changed here; an empty
	 * set makes the service stop itself.
	 */
	private final Set<Long> running;
	/**
	 * A Handler made with no Looper argument is bound to the constructing thread, so posted
	 * runnables run there.
	 */
	private final Handler handler;
	private final NotificationManager mNM;
	/**
	 * Posted by notifyPostChange in place of the list-change broadcast; it passes true to
	 * StorageTools.saveTemporary.
	 */
	private Runnable updateTemp = new Runnable() {
		@Override
		public void run() {
			StorageTools.saveTemporary(true);
		}
	};

	public SyncContextImpl(SyncService ctx, Set<Long> running) {
		this.ctx = ctx;
		this.dao = new SyncDaoImpl(ctx);
		this.engine = new SyncEngineImpl();
		this.running = running;
		handler = new Handler();
		mNM = (NotificationManager) this.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public Context getContext() {
		return ctx;
	}

	@Override
	public SyncDao getDao() {
		return dao;
	}

	@Override
	public SyncEngine getEngine() {
		return engine;
	}

	@Override
	public void syncStarted() {
		ctx.sendBroadcast(Intents.syncStartIntent);
	}

	@Override
	public void progressChanged(Account account, SyncTaskType taskType, Double progress) {
		// Removes any earlier error or success notification for this account, so only the progress
		// notification shows.
		mNM.cancel(SyncService.getSyncErrorNotificationId(account.id));
		mNM.cancel(SyncService.getSyncSuccessNotificationId(account.id));
		// Needs a SyncTaskResource constant with the same name as each SyncTaskType; valueOf
		// throws IllegalArgumentException otherwise.
		SyncTaskResource res = SyncTaskResource.valueOf(taskType.name());
		showProgressNotification(account, ctx.getString(res.textResource), progress, res
				.iconResource);
	}

	/**
	 * Builds a new notification on each call and posts it under the account's progress id, which
	 * replaces the previous one.
	 */
	private synchronized void showProgressNotification(Account account, String text, Double
			progress, int icon) {
		int notificationId = SyncService.getSyncProgressNotificationId(account.id);
		Notification progressNotification = new Notification(icon, null, System.currentTimeMillis
				());
		RemoteViews contentView = new RemoteViews(ctx.getPackageName(), R.layout
				.progress_notification_layout);
		progressNotification.contentView = contentView;
		String colorS = ValraZo.getSettings().getNotificationColor();
		// DEFAULT keeps the layout's own text colours; BLACK gives black, and any other value
		// gives white.
		if (!"DEFAULT".equals(colorS)) {
			int textColor;
			if ("BLACK".equals(colorS)) {
				textColor = Color.BLACK;
			} else {
				textColor = Color.WHITE;
			}
			contentView.setTextColor(R.id.mainText, textColor);
			contentView.setTextColor(R.id.accountText, textColor);
		}
		Intent intent = new Intent(ctx, getMainActivityClass());
		intent.putExtra("account", account);
		intent.putExtra("pro", RegistrationTools.isPro(ctx));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Using the notification id as the request code gives each account its own PendingIntent,
		// so the account extra of one is not reused for another.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, notificationId, intent, 0);
		progressNotification.contentIntent = contentIntent;
		progressNotification.icon = icon;
		contentView.setTextViewText(R.id.mainText, text);
		// A null progress shows an indeterminate bar; otherwise a fraction is scaled to the 0..100
		// range, so 0.42 gives 42.
		if (progress == null) {
			contentView.setProgressBar(R.id.task_progress, 100, 50, true);
		} else {
			contentView.setProgressBar(R.id.task_progress, 100, (int) (progress * 100), false);
		}
		contentView.setTextViewText(R.id.accountText, account.label);
		mNM.notify(notificationId, progressNotification);
	}

	@SuppressWarnings({"unchecked"})
	private Class<? extends FragmentActivity> getMainActivityClass() {
		// When UiUtils.isHoneycombTablet is true, this opens the two-pane screen; otherwise it
		// opens the old feed list.
		return UiUtils.isHoneycombTablet(ctx) ? TwoPanesActivity.class :
				OldFeedsActivity.class;
	}

	@Override
	public void syncSucceeded(Account account) {

		// The cleanup sits in try so the finally block always checks whether the service can stop,
		// even if a notification step throws.
		try {
			// Removed first, so the size check in finally sees the updated set.
			running.remove(account.id);
			ctx.sendBroadcast(Intents.syncCompleteIntent);
			mNM.cancel(SyncService.getSyncProgressNotificationId(account.id));
			mNM.cancel(SyncService.getSyncErrorNotificationId(account.id));
			showSyncNotification(account);
		} finally {
			if (running.size() == 0) {
				ctx.stopSelf();
			}
		}
	}

	@Override
	public void syncFailed(Account account, Throwable t) {
		try {
			running.remove(account.id);
			mNM.cancel(SyncService.getSyncProgressNotificationId(account.id));
			mNM.cancel(SyncService.getSyncErrorNotificationId(account.id));
			// The root cause, not the wrapping exception, decides both the cancellation check and
			// the error type.
			Throwable e = ExceptionTools.extractRootCause(t);
			// A cancelled sync ends without an error notification but still broadcasts completion.
			if (!(e instanceof CancellationException)) {
				notifyAboutError(account, e);
			}
			ctx.sendBroadcast(Intents.syncCompleteIntent);
		} finally {
			if (running.size() == 0) {
				ctx.stopSelf();
			}
		}
	}

	/**
	 * With no feed screen active, or with the old single-pane list active, temporary state is
	 * saved on the handler's thread; otherwise listeners get the post-list-change broadcast.
	 */
	private void notifyPostChange() {
		if (!isActivityActive()) {
			handler.post(updateTemp);
		} else if (!UiUtils.isHoneycombTablet(ctx) && OldFeedsActivity.isActive()) {
			handler.post(updateTemp);
		} else {
			ctx.sendBroadcast(Intents.postListChangeIntent);
		}
	}

	@Override
	public void syncIntermediate(Account account) {
		notifyPostChange();
		ctx.sendBroadcast(Intents.updateStats(account.id));
	}

	@Override
	public void syncContentIntermediate() {
		ctx.sendBroadcast(Intents.postListChangeIntent);
	}

	@Override
	public File getPostStorage() {
		return DataDescriptor.getCurrent().getPostStorage();
	}

	@Override
	public int checkHttpServer() {
		return TinyHttpServer.checkRunning();
	}

	@Override
	public void writeMobilizedContent(OutputStream out, long postId, Mobilizers mobilizer) throws
			IOException {
		TextSourceHelper.writeMobilizedCacheContent(out, postId, mobilizer);
	}

	private void notifyAboutError(Account account, Throwable t) {
		Log.e("ValraZo", "SyncError", t);
		String errorMessage = ctx.getString(R.string.exception_occured);
		Notification notification = new Notification(android.R.drawable.stat_notify_error, null,
				System.currentTimeMillis());
		Intent errorIntent = new Intent(ctx, ErrorHandler.class);
		// Carries the same stacktrace and account id as the error-handler intent, for receivers
		// inside the app.
		Intent errorBroadcast = new Intent("ru.qualatix.myreader.SyncError");
		errorIntent.putExtra("stacktrace", UncaughtExceptionHandler.getStacktrace(t));
		errorIntent.putExtra("accountId", account.id);
		errorBroadcast.putExtra("stacktrace", UncaughtExceptionHandler.getStacktrace(t));
		errorBroadcast.putExtra("accountId", account.id);
		boolean networkError = false;
		int notificationId = SyncService.getSyncErrorNotificationId(account.id);
		// An unauthorized error opens AccountExpiredActivity at once when a feed screen is active
		// for this same account; otherwise it posts a notification that opens it.
		if (t instanceof UnauthorizedException) {
			Intent expired = new Intent(ctx, AccountExpiredActivity.class);
			expired.putExtra("accountId", account.id);
			expired.putExtra("error", t);
			expired.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (isActivityActive() && ValraZo.getSettings().getSelectedAccountId() ==
					account
							.id) {
				// An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
				expired.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(expired);
			} else {
				PendingIntent contentIntent = PendingIntent.getActivity(ctx, notificationId,
						expired, 0);
				notification.setLatestEventInfo(ctx, ctx.getString(R.string.MyReader),
						ctx.getString(R.string.auth_token_expired), contentIntent);
				mNM.notify(notificationId, notification);
			}
		} else {
			// A network error is flagged both in the error-handler intent and in the SyncError
			// broadcast.
			if (ExceptionTools.isNetworkError(t)) {
				errorIntent.putExtra("networkError", true);
				errorBroadcast.putExtra("networkError", true);
				networkError = true;
			}
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, notificationId,
					errorIntent, 0);
			notification.setLatestEventInfo(ctx, ctx.getString(R.string.MyReader), t
					.getMessage(), contentIntent);
			// The SyncError broadcast goes out for every error that is not an authorization error,
			// before the choice between notification and retry dialog.
			ctx.sendBroadcast(errorBroadcast);
			// Only a network error on the selected account, with a feed screen active, opens
			// RetryDialog; every other case gets the error notification plus a toast.
			if (!networkError || !isActivityActive() || ValraZo.getSettings()
					.getSelectedAccountId
							() != account.id) {
				mNM.notify(notificationId, notification);
				Toast.makeText(ctx, errorMessage + t, Toast.LENGTH_LONG).show();
			} else {
				Intent retryIntent = new Intent(ctx, RetryDialog.class);
				retryIntent.putExtra("accountId", account.id);
				retryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ctx.startActivity(retryIntent);
			}
		}
	}

	private void showSyncNotification(Account account) {
		// Nothing is shown when the account has no unread posts.
		int count = ValraZo.getWriteDao().getUnreadCount(account.id);
		if (count != 0) {
			String text;
			if (ValraZo.getSettings().isSimpleNotification()) {
				text = ctx.getString(R.string.simple_notification);
			} else {
				text = ctx.getString(R.string.cup_of_coffee);
			}
			// $N$ in the chosen string is replaced by the unread count, so a count of 7 puts 7 in
			// its place.
			text = text.replace("$N$", String.valueOf(count));
			boolean showNotification = ValraZo.getSettings().isShowNotification();
			// With notifications enabled, a toast always shows; the status bar entry is added only
			// when no feed screen is active or another account is selected.
			if (showNotification) {
				Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
				if (!isActivityActive() || ValraZo.getSettings().getSelectedAccountId() !=
						account
								.id) {
					showNotification(account, account.label, text, SyncService.getSyncSuccessNotificationId
							(account.id));
				}
			}
		}

	}

	private boolean isActivityActive() {
		// With the two-pane layout, only that screen counts; otherwise any of the three feed
		// screens counts.
		return UiUtils.isHoneycombTablet(ctx) ? TwoPanesActivity.isActive() :
				OldFeedsActivity.isActive() || PostsActivity.isActive() || PostActivity.isActive();
	}

	@SuppressWarnings({"deprecation"})
	private void showNotification(Account account, String title, String text, int nId) {
		Notification notification = new Notification(R.drawable.sys_tray_coffe, null,
				System.currentTimeMillis());
		Intent intent = new Intent(ctx, getMainActivityClass());
		intent.putExtra("account", account);
		intent.putExtra("pro", RegistrationTools.isPro(ctx));
		// SINGLE_TOP with CLEAR_TOP reuses an existing main screen at the top and hands it this
		// intent instead of creating a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, nId, intent, 0);
		notification.setLatestEventInfo(ctx, title, text, contentIntent);
		mNM.notify(nId, notification);
	}
}

/*
 * A progress-dialog task that marks posts of one account as read through the write DAO in run. The
 * parent id, list type, show type and optional from/to bounds all go unchanged to markAsRead.
 * onPostExecute then broadcasts a post-list change, an end-of-calculation intent for the account
 * and, optionally, a caller-chosen action.
 */
package ru.qualatix.myreader.services;

import android.content.Context;
import android.content.Intent;

import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.progress.ProgressDialogTask;

public class MarkAsReadTask extends ProgressDialogTask {
	private final long accountId;
	private final long parentId;
	private final PostListType type;
	private final ShowType showType;
	private final Long from;
	private final Long to;
	private final String sendIntent;

	public MarkAsReadTask(long accountId, long parentId, PostListType type, ShowType showType, Long from, Long to, String sendIntent) {
		this.sendIntent = sendIntent;
		this.accountId = accountId;
		this.parentId = parentId;
		this.type = type;
		this.showType = showType;
		this.from = from;
		this.to = to;
	}

	@Override
	public void run(Context ctx) {
		ValraZo.getWriteDao().markAsRead(accountId, parentId, type, showType, from, to);
	}

	@Override
	public void onPostExecute(Context ctx) {
		ctx.sendBroadcast(Intents.postListChangeIntent);
		// The end-of-calculation intent is built for this account id, so only that account's
		// listeners react.
		ctx.sendBroadcast(Intents.calcEndIntent(accountId));
		// sendIntent is an optional action name; when it is null, only the two standard broadcasts
		// go out.
		if (sendIntent != null) {
			ctx.sendBroadcast(new Intent(sendIntent));
		}
	}
}

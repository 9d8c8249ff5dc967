/*
 * A progress-dialog task that resets posts of one account back to fresh in run, using the account,
 * parent id and list type. onPostExecute broadcasts a post-list change and, if one was given, a
 * caller-chosen action.
 */
package ru.qualatix.myreader.services;

import android.content.Context;
import android.content.Intent;

import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.progress.ProgressDialogTask;

public class MarkFreshTask extends ProgressDialogTask {
	private final long accountId;
	private final long parentId;
	private final PostListType type;
	private final boolean errorsOnly;
	private final String sendIntent;

	public MarkFreshTask(long accountId, long parentId, PostListType type, boolean errorsOnly, String sendIntent) {
		this.errorsOnly = errorsOnly;
		this.sendIntent = sendIntent;
		this.accountId = accountId;
		this.parentId = parentId;
		this.type = type;
	}

	@Override
	public void run(Context ctx) {
		// When errorsOnly is true, markFreshErrors is called instead of markFresh with the same
		// arguments.
		if (errorsOnly) {
			ValraZo.getWriteDao().markFreshErrors(accountId, parentId, type);
		} else {
			ValraZo.getWriteDao().markFresh(accountId, parentId, type);
		}
	}

	@Override
	public void onPostExecute(Context ctx) {
		ctx.sendBroadcast(Intents.postListChangeIntent);
		if (sendIntent != null) {
			ctx.sendBroadcast(new Intent(sendIntent));
		}
	}
}

/*
 * A progress-dialog task that deletes all stored data for one account in run. In onPostExecute it
 * shows a toast and broadcasts the clear-cache intent so listeners can refresh.
 */
package ru.qualatix.myreader.services;

import android.content.Context;
import android.widget.Toast;

import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.progress.ProgressDialogTask;

public class ClearDataTask extends ProgressDialogTask {
	private final long accountId;

	public ClearDataTask(long accountId) {
		this.accountId = accountId;
	}

	@Override
	public void run(Context ctx) {
		ValraZo.getWriteDao().deleteAll(accountId);
	}

	@Override
	public void onPostExecute(Context ctx) {
		Toast.makeText(ctx, "Cache clear complete", Toast.LENGTH_LONG).show();
		ctx.sendBroadcast(Intents.clearCacheIntent);
	}
}

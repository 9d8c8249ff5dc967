/*
 * Recomputes the cached statistics for one account and a set of feed ids through the write DAO in
 * doInBackground. onPostExecute then broadcasts a calculation-end intent for that account.
 */
package ru.qualatix.myreader.feeds.statuses;

import android.content.Context;
import android.os.Process;

import java.util.Set;

import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;

/**
 * пересчитывает кеш статистики. Сообщает, когда расчет завершился
 */
public class RefreshCalculatedFieldsTask extends AsTask<Void, Void, Void> {

  private final Context ctx;
  private final Set<Long> feedIds;
  private final long accountId;

  public RefreshCalculatedFieldsTask(final long accountId, final Set<Long> feedIds, final Context ctx) {
    // Background priority keeps this recalculation below normal-priority work such as single
    // status changes.
    super(TaskExecutor.DEFAULT_EXECUTOR, Process.THREAD_PRIORITY_BACKGROUND);
    this.ctx = ctx;
    this.feedIds = feedIds;
    this.accountId = accountId;
  }

  @Override
  protected Void doInBackground(final Void... params) {
    ValraZo.getWriteDao().updateAllStatInfo(accountId, feedIds);
    return null;
  }

  @Override
  protected String getLabel() {
    return "RefreshCalculatedFieldsTask";
  }

  @Override
  protected void onPostExecute(final Void aVoid) {
    // Sent without condition, since the background step returns no result to check.
    ctx.sendBroadcast(Intents.calcEndIntent(accountId));
  }

}

/*
 * Sets or clears one status flag of one post in the background. doInBackground hands the post id,
 * status, new value and invert flag to the write DAO. Only when that call returns true does
 * onPostExecute broadcast a single-post change and, if requested, a stats update for the account.
 */
package ru.qualatix.myreader.feeds.statuses;

import android.os.Process;

import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.model.PostStatus;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;

/**
 * Класс, отвечающий за изменение статуса одного поста в фоне
 */
public class ChangeStatusTask extends AsTask<Void, Void, Boolean> {

  public ChangeStatusTask(final long accountId, final long postId, final PostStatus status, final boolean newValue,
      final boolean updateStats, final boolean invert) {
    // Runs on the shared default executor at normal thread priority, while the stats refresh task
    // uses background priority.
    super(TaskExecutor.DEFAULT_EXECUTOR, Process.THREAD_PRIORITY_DEFAULT);
    this.accountId = accountId;
    this.postId = postId;
    this.status = status;
    hasStatus = newValue;
    this.updateStats = updateStats;
    this.invert = invert;
  }

  private final long accountId;
  private final long postId;
  private final PostStatus status;
  private final boolean hasStatus;
  /** Разослать обновление статистики */
  private final boolean updateStats;
  private final boolean invert;

  @Override
  protected Boolean doInBackground(final Void... params) {
    // The DAO's boolean result alone decides whether onPostExecute sends any broadcast.
    return ValraZo.getWriteDao().justUpdateStatus(postId, status, hasStatus, invert);
  }

  @Override
  protected String getLabel() {
    return "ChangeStatusTask";
  }

  @Override
  protected void onPostExecute(final Boolean result) {
    super.onPostExecute(result);
    if (result) {
      ValraZo.getCtx().sendBroadcast(Intents.onePostChangeIntent(postId));
      // accountId is used only here, to address the stats update to the right account.
      if (updateStats) {
        ValraZo.getCtx().sendBroadcast(Intents.updateStats(accountId));
      }

    }
  }

}

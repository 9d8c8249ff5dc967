package ru.qualatix.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs doInBackground on a TaskExecutor at an android.os.Process thread priority, then
 * onPostExecute on the main thread. After a failure or a cancel, onPostExecute is not called.
 */
public abstract class AsTask<Params, Progress, Result> {

  public enum Status {
    PENDING, RUNNING, FINISHED
  }

  private static final String TAG = "AsTask";
  private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

  private final TaskExecutor executor;
  private final FutureTask<Result> future;
  private volatile Status status = Status.PENDING;
  private volatile boolean cancelled;
  private Params[] params;

  protected AsTask(TaskExecutor executor, final int priority) {
    this.executor = executor;
    future = new FutureTask<Result>(new Callable<Result>() {
      @Override
      public Result call() {
        Process.setThreadPriority(priority);
        return doInBackground(params);
      }
    }) {
      @Override
      protected void done() {
        MAIN_HANDLER.post(new Runnable() {
          @Override
          public void run() {
            finish();
          }
        });
      }
    };
  }

  /**
   * A name for the log.
   */
  protected abstract String getLabel();

  protected abstract Result doInBackground(Params... params);

  /**
   * Called on the main thread with the result of doInBackground.
   */
  protected void onPostExecute(Result result) {
  }

  public final void execute(Params... params) {
    this.params = params;
    status = Status.RUNNING;
    executor.execute(future);
  }

  public final Status getStatus() {
    return status;
  }

  /**
   * After this, onPostExecute is not called, even if doInBackground has already returned.
   */
  public final boolean cancel(boolean mayInterruptIfRunning) {
    cancelled = true;
    return future.cancel(mayInterruptIfRunning);
  }

  private void finish() {
    try {
      if (!cancelled) {
        onPostExecute(future.get());
      }
    } catch (ExecutionException e) {
      Log.e(TAG, getLabel() + " failed", e.getCause());
    } catch (InterruptedException e) {
      Log.e(TAG, getLabel() + " interrupted", e);
    } finally {
      status = Status.FINISHED;
    }
  }
}

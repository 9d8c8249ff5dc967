/*
 * Base for background jobs that report a fractional progress and can be ordered by priority.
 * Subclasses put their work in doInBackground0. The wrapper publishes 0.0 before that work and 1.0
 * after it. onProgressUpdate keeps the first value it receives in progress and notifies the
 * listener, even when no value came, so getProgress returns null until a value arrives.
 */
package ru.qualatix.task;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ExecutorService;

public abstract class ProgressTask extends Task<Void,Double,Void> implements Comparable<ProgressTask> {

  private final ProgressChangeListener listener;
  private Double progress;

  public boolean hasProgress() {
    return false;
  }

  protected ProgressTask(ProgressChangeListener listener, ExecutorService executorService, Handler handler) {
    super(executorService, handler);
    this.listener = listener;
  }

  public Double getProgress() {
    return progress;
  }

  @Override
  protected final Void doInBackground(Void... params) throws Exception {
    long start = System.currentTimeMillis();
    try {
      this.publishProgress(0.);
      doInBackground0();
      this.publishProgress(1.);
      return null;
    } catch (Exception e) {
      // Every failure, checked or not, is rewrapped here, so 1.0 is never published for a failed
      // run, while the finally block still logs the elapsed time.
      throw new RuntimeException(e);
    } finally {
      long executionTime = System.currentTimeMillis() - start;
      Log.d(ProgressTask.TAG, "Task#" + this.getClass().getSimpleName() + " ended. time=" + executionTime + "ms");
    }
  }

  protected abstract void doInBackground0() throws Exception;

  public final static String TAG = "ProgressTask";

  @Override
  protected void onProgressUpdate(Double... values) {
    if (values != null && values.length > 0) {
      progress = values[0];
    }
    listener.progressChanged();
  }

  public abstract int getPriority();

  // Higher priority sorts first.
  @Override
  public int compareTo(ProgressTask o) {
    // The operands are swapped to invert the natural order: this priority 5 against 3 gives 3 < 5,
    // so the result is -1 and this task comes first.
    int thisVal = o.getPriority();
    int anotherVal = this.getPriority();
    return thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1);
  }
}

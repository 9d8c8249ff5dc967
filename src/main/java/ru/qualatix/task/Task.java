package ru.qualatix.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs doInBackground on the given ExecutorService and can be waited for like a FutureTask.
 * Progress and the result are posted to the handler, or to the main thread when it is null.
 */
public abstract class Task<Params, Progress, Result> {

  private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

  private final ExecutorService executorService;
  private final Handler handler;
  private final FutureTask<Result> future;
  private Params[] params;

  /**
   * The handler may be null. No Handler is created for the calling thread, which may have no
   * Looper.
   */
  protected Task(ExecutorService executorService, Handler handler) {
    this.executorService = executorService;
    this.handler = handler;
    future = new FutureTask<Result>(new Callable<Result>() {
      @Override
      public Result call() throws Exception {
        return doInBackground(params);
      }
    }) {
      @Override
      protected void done() {
        post(new Runnable() {
          @Override
          public void run() {
            finish();
          }
        });
      }
    };
  }

  public ExecutorService getExecutorService() {
    return executorService;
  }

  /**
   * The handler given to the constructor, possibly null.
   */
  public Handler getHandler() {
    return handler;
  }

  protected abstract Result doInBackground(Params... params) throws Exception;

  protected void onProgressUpdate(Progress... values) {
  }

  /**
   * Called on the handler's thread after doInBackground returns.
   */
  protected void onPostExecute(Result result) {
  }

  /**
   * Called on the handler's thread instead of onPostExecute(Result) when doInBackground throws
   * (with that exception) or the task is cancelled (with a CancellationException).
   */
  protected void onPostExecute(Throwable ex) {
  }

  protected final void publishProgress(final Progress... values) {
    post(new Runnable() {
      @Override
      public void run() {
        onProgressUpdate(values);
      }
    });
  }

  public final void execute(Params... params) {
    this.params = params;
    executorService.execute(future);
  }

  public Result get() throws InterruptedException, ExecutionException {
    return future.get();
  }

  public Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    return future.get(timeout, unit);
  }

  public boolean cancel(boolean mayInterruptIfRunning) {
    return future.cancel(mayInterruptIfRunning);
  }

  public boolean isCancelled() {
    return future.isCancelled();
  }

  public boolean isDone() {
    return future.isDone();
  }

  private void post(Runnable r) {
    (handler != null ? handler : MAIN_HANDLER).post(r);
  }

  private void finish() {
    Result result;
    try {
      result = future.get();
    } catch (ExecutionException e) {
      onPostExecute(e.getCause());
      return;
    } catch (CancellationException e) {
      onPostExecute(e);
      return;
    } catch (InterruptedException e) {
      onPostExecute(e);
      return;
    }
    onPostExecute(result);
  }
}

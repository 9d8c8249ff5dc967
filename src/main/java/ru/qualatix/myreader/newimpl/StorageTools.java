/*
 * Static helpers that run a storage write on a background thread and, once it finishes, broadcast
 * an intent so that post screens can refresh. markFresh sends a change for its one post after
 * every run, while saveTemporary broadcasts the post list change only when forced or when the
 * write reports a change. Neither returns anything to the caller.
 */
package ru.qualatix.myreader.newimpl;

import android.os.Process;
import android.util.Log;

import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;

public class StorageTools {
    /**
     * The broadcast is sent from onPostExecute, after the write has run, so receivers reload data
     * that already includes the change.
     */
    public static void markFresh(final long postId) {
        new AsTask<Void, Void, Void>(TaskExecutor.DEFAULT_EXECUTOR, Process.THREAD_PRIORITY_BACKGROUND) {
            @Override
            protected Void doInBackground(Void... voids) {
                ValraZo.getWriteDao().markFresh(postId);
                return null;
            }

            @Override
            protected String getLabel() {
                return "PostsFragment#markFresh";
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ValraZo.getCtx().sendBroadcast(Intents.onePostChangeIntent(postId));
            }
        }.execute();
    }

    public static void saveTemporary(final boolean forceRefresh) {
        new AsTask<Void, Void, Boolean>(TaskExecutor.DEFAULT_EXECUTOR, Process.THREAD_PRIORITY_BACKGROUND) {

            @Override
            protected Boolean doInBackground(Void... voids) {
                return ValraZo.getWriteDao().saveTemporary();
            }

            @Override
            protected String getLabel() {
                return "UpdateTemporary";
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                Log.d("ValraZo/StorageTools", "send intent: " + (forceRefresh || result));
                // For example, forceRefresh false with a false result sends nothing, while either
                // one being true sends a single list broadcast.
                if(forceRefresh || result) {

                    ValraZo.getCtx().sendBroadcast(Intents.postListChangeIntent);
                }
            }
        }.execute();
    }
}

/*
 * Adds loading of further data to the async provider: loadEnd runs loadNextPartInBackground in an
 * AsyncTask and then notifies listeners that data is ready.
 */
package ru.seldalin.content.loading;

import android.os.AsyncTask;

import ru.seldalin.content.AsyncContentProvider;

public abstract class AsyncLoadingContentProvider<ContentType, LoadResult>
        extends AsyncContentProvider<ContentType, LoadResult>
        implements LoadingContentProvider<ContentType> {

    @Override
    public void loadEnd() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                loadNextPartInBackground();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute runs on the main thread, so the provider must have been created
                // there or the thread check throws.
                notifyListenersReady();
            }
        }.execute();
    }

    protected abstract void loadNextPartInBackground();
}

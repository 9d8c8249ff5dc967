/*
 * An AsyncTask base that forwards each progress update to an optional listener given at
 * construction, so callers get progress without subclassing.
 */
package ru.seldalin.task;

import android.os.AsyncTask;

public abstract class AbstractProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private final ProgressListener<Progress> listener;

	protected AbstractProgressTask(ProgressListener<Progress> listener) {
		this.listener = listener;
	}

	@Override
	protected void onProgressUpdate(Progress... values) {
		if (listener != null) {
			listener.onProgressUpdate(values);
		}
	}

}

package ru.qualatix.myreader.progress;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import ru.qualatix.myreader.R;

/**
 * Modal progress dialog over an activity while a {@link ProgressDialogTask} runs.
 */
public class ProgressDialog {

	/**
	 * Must be called on the UI thread. task.run(ctx) runs in the background; when it returns,
	 * the dialog is closed and task.onPostExecute(ctx) runs on the UI thread. If run throws, the
	 * dialog is closed, the error is toasted and onPostExecute is skipped.
	 */
	public static void showProgressDialog(final Activity ctx, final ProgressDialogTask task) {
		final android.app.ProgressDialog dialog = android.app.ProgressDialog.show(ctx, null,
				ctx.getString(R.string.progress_wait), true, false);
		new AsyncTask<Void, Void, Throwable>() {
			@Override
			protected Throwable doInBackground(Void... voids) {
				try {
					task.run(ctx);
					return null;
				} catch (RuntimeException t) {
					Log.e("ValraZo", "ProgressDialog task failed", t);
					return t;
				}
			}

			@Override
			protected void onPostExecute(Throwable error) {
				// The activity may have gone (for example after a rotation) and its window with it.
				try {
					dialog.dismiss();
				} catch (Exception ignored) {
				}
				if (error == null) {
					task.onPostExecute(ctx);
				} else {
					Toast.makeText(ctx, ctx.getString(R.string.exception_occured) + error,
							Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
}

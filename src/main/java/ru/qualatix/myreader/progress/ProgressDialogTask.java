package ru.qualatix.myreader.progress;

import android.content.Context;

import java.io.Serializable;

/**
 * ProgressDialogTask
 *
 * Задание из двух частей: {@link #run} и {@link #onPostExecute}.
 */
public abstract class ProgressDialogTask implements Serializable {
	/**
	 * Subclass fields must also be serializable, since the task itself is Serializable.
	 */
	public abstract void run(Context ctx);

	public abstract void onPostExecute(Context ctx);
}

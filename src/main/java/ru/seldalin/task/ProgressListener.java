/*
 * Callback that receives the progress values an AbstractProgressTask publishes.
 */
package ru.seldalin.task;

public interface ProgressListener<T> {
	
	void onProgressUpdate(T... values);

}

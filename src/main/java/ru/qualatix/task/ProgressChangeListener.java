/*
 * Callback that ProgressTask calls each time it receives a progress update.
 */
package ru.qualatix.task;

public interface ProgressChangeListener {

  void progressChanged();

}

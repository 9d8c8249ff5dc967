/*
 * Background task that calls SyncService.initAutoSync, which starts InitService. Any exception
 * from that call is swallowed, and the task ends with a null result.
 */
package ru.qualatix.myreader.system;

import ru.qualatix.myreader.ValraZo;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;

final class SyncTimersInitTask extends AsTask<Void, Void, Void> {
    SyncTimersInitTask(TaskExecutor executor, int priority) {
        super(executor, priority);
    }

    @Override
    protected String getLabel() {
        return "SyncService/TimersInit";
    }

    @Override
    protected Void doInBackground(Void... aVoids) {
        try {
            SyncService.initAutoSync();
        } catch (Exception ignored) {
        }
        return null;
    }
}

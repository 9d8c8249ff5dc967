/*
 * Gives a sync its Android context, DAO, engine and post storage, and receives its progress and
 * outcome. MainSyncTask calls syncStarted, then progressChanged as steps advance, then
 * syncIntermediate after the post loads, and finally syncSucceeded or syncFailed.
 */
package ru.qualatix.sync;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import ru.qualatix.myreader.mobilizers.Mobilizers;
import ru.qualatix.myreader.model.Account;

public interface SyncContext {

    public SyncEngine getEngine();

    public File getPostStorage();

    public void syncFailed(Account account, Throwable t);

    public SyncDao getDao();
    
    public Context getContext();

    /**
     * The value is an average over the tasks of one priority.
     */
    public void progressChanged(Account account, SyncTaskType type, Double value);

    public void syncSucceeded(Account account);

    public void syncStarted();

    public void syncIntermediate(Account account);

    public int checkHttpServer();

    public void syncContentIntermediate();
    
    public void writeMobilizedContent(OutputStream out, long postId, Mobilizers mobilizers) throws IOException;  
}

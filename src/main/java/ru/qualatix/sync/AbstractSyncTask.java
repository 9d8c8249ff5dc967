/*
 * Base for sync steps run under a MainSyncTask. The constructor copies the parent's progress
 * listener, executor, handler, sync context, DAO, engine, Android context, account and account
 * preferences, so every subclass works on the parent's shared state. Subclasses supply getTaskType
 * and the background work.
 */
package ru.qualatix.sync;

import android.content.Context;

import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.model.AccountPreferences;
import ru.qualatix.task.ProgressTask;

public abstract class AbstractSyncTask extends ProgressTask {

	protected abstract SyncTaskType getTaskType();

	protected final SyncContext context;
	protected final AccountPreferences ap;
	protected final SyncEngine engine;
	protected final SyncDao dao;
	protected final Context ctx;
	protected final Account account;

	protected final MainSyncTask parent;

	/**
	 * Hands follow-up tasks to the parent for scheduling.
	 */
	protected void newTask(AbstractSyncTask task) {
		if (parent != null)
			parent.newTask(task);
	}

	public AbstractSyncTask(MainSyncTask parent) {
		// The parent must be non-null, because its fields are read here before anything else.
		super(parent.progressListener, parent.getExecutorService(), parent.getHandler());
		this.parent = parent;
		context = parent.context;
		dao = parent.dao;
		engine = parent.engine;
		ctx = parent.ctx;
		account = parent.account;
		ap = parent.ap;
	}

}

/*
 * Runs one account's whole sync in the background. It first sends locally changed post statuses to
 * the server, then reloads feeds, read, new, kept-unread, starred, liked, shared and broadcast
 * posts, and can then download content, enclosures and images. Each step is a child
 * AbstractSyncTask recorded in a shared list, so progress reporting and cancellation can reach all
 * of them. doInBackground sets the order of steps by blocking on chosen children, so each status's
 * uploads finish before that status is loaded back. The constructor takes wake and Wi-Fi locks and
 * registers a cancel receiver, and both onPostExecute overloads release them.
 */
package ru.qualatix.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.qualatix.common.WiFiTools;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.model.AccountPreferences;
import ru.qualatix.myreader.model.Cat;
import ru.qualatix.myreader.model.Feed;
import ru.qualatix.myreader.model.Post;
import ru.qualatix.myreader.model.PostStatus;
import ru.qualatix.sync.load.LoadContentTask;
import ru.qualatix.sync.load.LoadEnclosureTask;
import ru.qualatix.sync.load.LoadImagesTask;
import ru.qualatix.task.ProgressChangeListener;
import ru.qualatix.task.ProgressTask;
import ru.qualatix.task.Task;

public final class MainSyncTask extends Task<Void, Void, Void> {
    /**
     * Action of the broadcast that cancels this sync; its long extra accountId must equal the
     * account's id.
     */
    public static final String SYNC_CANCEL_INTENT = "ru.qualatix.myreader.SyncCancelIntent";
    public static final String TAG = "SyncNewsTask";
    final Account account;
    final AccountPreferences ap;
    final Context ctx;
    final SyncDao dao;
    final SyncContext context;
    private BroadcastReceiver cancelReceiver;
    /**
     * Every child started so far, guarded by synchronizing on the list itself; entries are never
     * removed, so finished tasks stay and still count in progress averages.
     */
    private final List<AbstractSyncTask> tasks = new ArrayList<AbstractSyncTask>();
    private PowerManager.WakeLock powerLock;
    /**
     * Null unless Wi-Fi was connected when this sync was constructed.
     */
    private WifiManager.WifiLock wifiLock;
    final SyncEngine engine;
    
    /**
     * Reports progress for the first task, in the children's sorted order, that has a progress
     * value and is not done. The value is the average over all tasks sharing that task's priority,
     * so many save batches read as one step.
     */
    final ProgressChangeListener progressListener = new ProgressChangeListener() {
        @Override
        public void progressChanged() {
            List<AbstractSyncTask> tasks2;
            // Copies under the lock so that sorting and iterating don't race with newTask adding
            // children from other threads.
            synchronized(tasks) {
                tasks2 = new ArrayList<AbstractSyncTask>();
                tasks2.addAll(tasks);
            }
            Collections.sort(tasks2);
            AbstractSyncTask runningTask = null;
            for (AbstractSyncTask task : tasks2) {
                if (task.getProgress() == null) continue;
                if (!task.isDone()) {
                    runningTask = task;
                    break;
                }
            }
            // When every task with a progress value is done, nothing is reported.
            if (runningTask != null) {
                context.progressChanged(account, runningTask.getTaskType(), getProgress(runningTask.getPriority(), tasks2));
            }
        }
    };
    
    public MainSyncTask(Account account, AccountPreferences ap, SyncContext context) {
        // Fixed pool of three threads, shut down in both onPostExecute overloads.
        super(Executors.<Void>newFixedThreadPool(3), null);
        this.context = context;
        this.account = account;
        this.ap = ap;
        ctx = context.getContext();
        dao = context.getDao();
        engine = context.getEngine();
        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the extra reads as 0, so it cancels only an account whose id
                // is 0.
                if(intent.getLongExtra("accountId", 0) == account.id)
                    cancelAllTasks();
            }
        };
        ctx.registerReceiver(cancelReceiver, new IntentFilter(SYNC_CANCEL_INTENT));

        {
            powerLock = ((PowerManager)ctx.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "valrazo_power");
            // The partial wake lock keeps the CPU running while the screen is off until
            // onPostExecute releases it.
            powerLock.acquire();
        }
        // Wi-Fi is checked only once, so no Wi-Fi lock is taken if it connects later during the
        // sync.
        boolean wifiConnected = WiFiTools.isWifiConnected(ctx);
        if (wifiConnected) {
            wifiLock = ((WifiManager)ctx.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "valrazo");
            wifiLock.acquire();
        }
    }
    
    protected void newTask(AbstractSyncTask t) {
        synchronized(tasks) {
            tasks.add(t);
        }
    }
    
    /**
     * Averages the progress of tasks with this priority that report progress and counts a null
     * progress as 0, so 0.5 and 1.0 give 0.75; returns null when no task matches.
     */
    private Double getProgress(int priority, List<AbstractSyncTask> tasks2) {
        int number = 0;
        double value = 0;
        for (ProgressTask publicTask : tasks2) {
            if (publicTask.getPriority() == priority
                    && publicTask.hasProgress()) {
                value += publicTask.getProgress() == null ? 0 : publicTask.getProgress();
                number++;
            }
        }
        if(number == 0)
            return null;
        return value/number;
    }
    
    /**
     * Each get may wait 100 * 60 = 6000 seconds, and the limit is per task, so a whole set can
     * take longer; a timeout throws and ends the sync.
     */
    private void waitFor(Collection<? extends Task> tasks2) throws ExecutionException, TimeoutException, InterruptedException {
        for (Task task : tasks2)
            task.get(100 * 60, TimeUnit.SECONDS);
    }
    
    private void waitFor(Task task) throws ExecutionException, TimeoutException, InterruptedException {
        task.get(100 * 60, TimeUnit.SECONDS);
    }
    
    @Override
    protected Void doInBackground(Void... params) throws Exception {
        long start = System.currentTimeMillis();
        try {
            dao.updateLastUpdated(account.id);
            // The engine needs the account's auth before any child contacts the server.
            engine.setAuth(account.auth);

            Map<String, Feed> feeds = new HashMap<String, Feed>();
            Map<String, Cat> cats = new HashMap<String, Cat>();
            // The feeds task fills these two maps, and later loads get the same instances, so
            // those loads start only after feedsTask.get returns.
            LoadFeedsTask feedsTask = new LoadFeedsTask(this, feeds, cats);
            feedsTask.execute();
            newTask(feedsTask);
            
            context.syncStarted();
            // Each call sends one status in one direction in batches and returns those batches so
            // that later steps can wait for them.
            Set<AbstractSyncTask> readSetTasks = startUpdateStatus(PostStatus.READ, true);
            Set<AbstractSyncTask> readUnsetTasks = startUpdateStatus(PostStatus.READ, false);
            Set<AbstractSyncTask> starredSetTasks = startUpdateStatus(PostStatus.STARRED, true);
            Set<AbstractSyncTask> starredUnsetTasks = startUpdateStatus(PostStatus.STARRED, false);
            Set<AbstractSyncTask> likedSetTasks = startUpdateStatus(PostStatus.LIKED, true);
            Set<AbstractSyncTask> likedUnsetTasks = startUpdateStatus(PostStatus.LIKED, false);
            Set<AbstractSyncTask> sharedSetTasks = startUpdateStatus(PostStatus.SHARED, true);
            Set<AbstractSyncTask> sharedUnsetTasks = startUpdateStatus(PostStatus.SHARED, false);
            // Local read changes are sent before LoadReadTask runs, so the read state loaded back
            // already includes them.
            waitFor(readUnsetTasks);
            waitFor(readSetTasks);
            
            feedsTask.get(100 * 60, TimeUnit.SECONDS);
            
            AbstractSyncTask loadReadTask = new LoadReadTask(this);
            loadReadTask.execute();
            newTask(loadReadTask);
            loadReadTask.get(100 * 60, TimeUnit.SECONDS);

            AbstractSyncTask loadNewTask = new LoadNewTask(this, feeds, cats);
            loadNewTask.execute();
            newTask(loadNewTask);
            AbstractSyncTask keptUnreadTask = new LoadKeptUnreadTask(this, feeds, cats);
            keptUnreadTask.execute();
            newTask(keptUnreadTask);
            
            // Same pattern for each status: its uploads finish before the matching LoadStatusTask
            // starts. Only the starred load follows the loadStarred preference; liked and shared
            // pass false.
            waitFor(starredSetTasks);
            waitFor(starredUnsetTasks);
            AbstractSyncTask starredTask = new LoadStatusTask(this, PostStatus.STARRED, ap.loadStarred, feeds, cats);
            starredTask.execute();
            newTask(starredTask);
            
            waitFor(likedSetTasks);
            waitFor(likedUnsetTasks);
            AbstractSyncTask likedTask = new LoadStatusTask(this, PostStatus.LIKED, false, feeds, cats);
            likedTask.execute();
            newTask(likedTask);
            
            waitFor(sharedSetTasks);
            waitFor(sharedUnsetTasks);
            
            // The broadcast tag load starts only after the kept-unread load has finished.
            waitFor(keptUnreadTask);
            AbstractSyncTask broadcastTask = new LoadTagTask(this, "user/-/state/com.google/broadcast-friends", cats);
            broadcastTask.execute();
            newTask(broadcastTask);
            
            AbstractSyncTask sharedTask = new LoadStatusTask(this, PostStatus.SHARED, false, feeds, cats);
            sharedTask.execute();
            newTask(sharedTask);

            // All loads must finish before syncIntermediate is reported, and a failure in any get
            // ends the sync here.
            loadNewTask.get(100 * 60, TimeUnit.SECONDS);
            keptUnreadTask.get(100 * 60, TimeUnit.SECONDS);
            starredTask.get(100 * 60, TimeUnit.SECONDS);
            likedTask.get(100 * 60, TimeUnit.SECONDS);
            sharedTask.get(100 * 60, TimeUnit.SECONDS);
            broadcastTask.get(100 * 60, TimeUnit.SECONDS);

            context.syncIntermediate(account);
            
            {
                // Cleanup is not awaited; if it is still running at the end, cancelAllTasks in
                // onPostExecute cancels it.
                AbstractSyncTask cleanupTask = new CleanupImagesTask(this);
                newTask(cleanupTask);
                cleanupTask.execute();
            }

            {
                boolean load = true;
                // With the Wi-Fi-only preference, content, enclosures and images are skipped
                // unless Wi-Fi is connected at this moment.
                if(ap.loadContentWifiOnly)
                    load = WiFiTools.isWifiConnected(ctx);
                if (load) {
                    {
                        AbstractSyncTask contentTask = new LoadContentTask(this);
                        contentTask.execute();
                        newTask(contentTask);
                        // These three downloads run one after another, and each may take up to 120
                        // * 60 = 7200 seconds.
                        contentTask.get(120 * 60, TimeUnit.SECONDS);
                    }
                    {
                        AbstractSyncTask enclosureTask = new LoadEnclosureTask(this);
                        enclosureTask.execute();
                        newTask(enclosureTask);
                        enclosureTask.get(120 * 60, TimeUnit.SECONDS);
                    }
                    {
                        AbstractSyncTask imagesTask = new LoadImagesTask(this);
                        imagesTask.execute();
                        newTask(imagesTask);
                        imagesTask.get(120 * 60, TimeUnit.SECONDS);
                    }
                }
            }
        } finally {
            // Runs in finally, so the elapsed time is logged even when a step throws.
            Log.d(TAG, "Total sync time=" + (System.currentTimeMillis() - start) + "ms");
        }
        return null;
    }

    /**
     * Fetches posts whose status changed locally in one direction and starts a SaveStatusTask for
     * each batch. A batch is sent once it grows past POSTS_NUMBER_TO_SAVE, so with 5 and 13 posts
     * the batches hold 6, 6 and 1.
     */
    private Set<AbstractSyncTask> startUpdateStatus(PostStatus status, boolean isSetStatus) {
        List<Post> query = dao.fetchPostsWithChangedStatus(account.id, status, isSetStatus);
        Set<AbstractSyncTask> tasks = new HashSet<AbstractSyncTask>();
        List<Post> posts = new ArrayList<Post>();
        for (Post post : query) {
            posts.add(post);
            // send changed statuses to the server in small batches
            if (posts.size() > SaveStatusTask.POSTS_NUMBER_TO_SAVE) {
                AbstractSyncTask saveTask = new SaveStatusTask(this, status, isSetStatus, posts);
                saveTask.execute();
                newTask(saveTask);
                tasks.add(saveTask);
                // Starts a fresh list because the task just started keeps the old one.
                posts = new ArrayList<Post>();
            }
        }

        // Sends the leftover posts; with no changed posts the returned set is empty.
        if (posts.size() > 0) {
            AbstractSyncTask saveTask = new SaveStatusTask(this, status, isSetStatus, posts);
            saveTask.execute();
            newTask(saveTask);
            tasks.add(saveTask);
        }
        return tasks;
    }

    @Override
    protected void onPostExecute(Throwable ex) {
        powerLock.release();
        if(wifiLock != null)
            wifiLock.release();
        // Cancels any child still running, such as the unawaited cleanup, before the pool shuts
        // down.
        cancelAllTasks();
        getExecutorService().shutdown();
        this.context.syncFailed(account, ex);
        dao.close();
        try {
            if (cancelReceiver != null) {
                // Clearing the field keeps a later call from unregistering the receiver twice.
                ctx.unregisterReceiver(cancelReceiver);
                cancelReceiver = null;
            }
        } catch (Exception ex1) {
            // ignored
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        powerLock.release();
        if(wifiLock != null)
            wifiLock.release();
        cancelAllTasks();
        getExecutorService().shutdown();
        this.context.syncSucceeded(account);
        dao.close();
        try {
            if (cancelReceiver != null) {
                ctx.unregisterReceiver(cancelReceiver);
                cancelReceiver = null;
            }
        } catch (Exception ex1) {
            // ignored
        }
    }

    /**
     * Calls cancel(true) on every recorded task, finished ones included. It holds the list lock,
     * so newTask calls on other threads wait until it returns. Runs on a matching cancel broadcast
     * and in both completion paths.
     */
    public void cancelAllTasks() {
        Log.d(TAG, "cancelAllTasks");
        synchronized(tasks) {
            for (AbstractSyncTask task : tasks) {
                task.cancel(true);
            }
        }
    }
}

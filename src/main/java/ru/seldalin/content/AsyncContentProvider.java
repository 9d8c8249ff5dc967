/*
 * Base provider that runs loadInBackground on one worker thread shared by all instances and hands
 * each result back to the thread that created the provider. Construction calls afterCreate, which
 * by default calls refresh. Listeners get onBeforeRefresh, a message wakes the worker, and its
 * result is posted to completeHandler, which marks init done, calls afterLoad and then onReady.
 * Listener registration and notification are confined to the creating thread and throw otherwise.
 */
package ru.seldalin.content;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides data for android's ListView
 */
public abstract class AsyncContentProvider<ContentType, LoadResult>
        implements MyContentProvider<ContentType> {
    /**
     * Being shared, loads from every provider run one at a time in the order they were requested.
     */
    private static final HandlerThread sWorkerThread =
            new HandlerThread("AsyncContentProvider-worker");

    static {
        sWorkerThread.start();

    }

    /**
     * Is set once the first background load has completed
     */
    private volatile boolean initCompleted = false;

    /**
     * The no-argument Handler binds to the creating thread's Looper, so a provider must be built
     * on a thread that has one.
     */
    private final Handler completeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Set before afterLoad so code reacting to the load already sees initCompleted as
            // true.
            initCompleted = true;
            afterLoad((LoadResult) msg.obj);
            notifyListenersReady();
        }
    };

    private final Set<MyContentListener> listeners = new HashSet<MyContentListener>(1);

    private final BackgroundHandler backgroundHandler = new BackgroundHandler(sWorkerThread.getLooper());

    private final Thread uiThread = Thread.currentThread();

    protected AsyncContentProvider() {
        afterCreate();
    }

    protected void afterCreate() {
        refresh();
    }

    /**
     * Initialize data load
     */
    public final void refresh() {
        notifyListenersBeforeRefresh();
        // Each refresh queues one load, so two quick refreshes mean two loads and two onReady
        // rounds.
        backgroundHandler.obtainMessage(0).sendToTarget();
    }

    /**
     * Invoked on the UI thread when loading completed
     *
     * @param loaded result of {@link #loadInBackground()}
     */
    protected abstract void afterLoad(LoadResult loaded);

    /**
     * Loading, runs on the worker thread
     *
     * @return loaded data passed to {@link #afterLoad(Object)}
     */
    protected abstract LoadResult loadInBackground();

    public void notifyListenersReady() {
        if (uiThread != Thread.currentThread()) throw new RuntimeException("Called from wrong thread");
        for (MyContentListener listener : listeners) {
            listener.onReady();
        }
    }

    private void notifyListenersBeforeRefresh() {
        if (uiThread != Thread.currentThread()) throw new RuntimeException("Called from wrong thread");
        for (MyContentListener listener : listeners) {
            listener.onBeforeRefresh();
        }
    }

    public void notifyListenersInvalidated() {
        if (uiThread != Thread.currentThread()) throw new RuntimeException("Called from wrong thread");
        for (MyContentListener listener : listeners) {
            listener.onInvalidated();
        }
    }

    @Override
    public boolean initCompleted() {
        return initCompleted;
    }

    @Override
    public void addContentListener(MyContentListener listener) {
        if (uiThread != Thread.currentThread()) throw new RuntimeException("Called from wrong thread");
        listeners.add(listener);
    }

    @Override
    public void removeContentListener(MyContentListener listener) {
        if (uiThread != Thread.currentThread()) throw new RuntimeException("Called from wrong thread");
        listeners.remove(listener);
    }

    private class BackgroundHandler extends Handler {
        public BackgroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the worker thread; the result travels as the message object.
            completeHandler.obtainMessage(0, loadInBackground()).sendToTarget();
        }
    }
}

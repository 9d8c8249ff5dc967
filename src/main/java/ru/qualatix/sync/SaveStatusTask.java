/*
 * Sends one batch of locally changed post statuses to the server, then marks the same posts in
 * local storage, as one child of MainSyncTask.
 */
package ru.qualatix.sync;

import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.qualatix.myreader.model.Post;
import ru.qualatix.myreader.model.PostStatus;

public final class SaveStatusTask extends AbstractSyncTask {
    public static final int POSTS_NUMBER_TO_SAVE = 5;
    private final List<Post> posts;
    private final PostStatus status;
    private final boolean isSetStatus;

    public SaveStatusTask(MainSyncTask mainTask, PostStatus status, boolean isSetStatus, List<Post> posts) {
        super(mainTask);
        this.status = status;
        this.isSetStatus = isSetStatus;
        this.posts = posts;
    }

    @Override
    public int getPriority() {
        // Every save batch has priority 17, so the progress of all batches is averaged as one
        // step.
        return 17;
    }

    @Override
    protected SyncTaskType getTaskType() {
        return SyncTaskType.SAVE_STATUS;
    }
    
    @Override
    public boolean hasProgress() {
        return true;
    }

    @Override
    protected void doInBackground0() throws Exception {

        Log.d(MainSyncTask.TAG, "Saving status " + status + ": " + isSetStatus + " to server");
        String add = status.addStatusGoogleTag;
        String remove = status.removeStatusGoogleTag;
        // When isSetStatus is false, the two tag fields swap roles.
        if (!isSetStatus) {
            add = status.removeStatusGoogleTag;
            remove = status.addStatusGoogleTag;
        }
        // A set, so a post listed twice in the batch is updated only once.
        Set<Long> postIds = new HashSet<Long>();
        // The server is edited once for the whole batch; if editTag throws, local storage is not
        // updated.
        if(posts.size() > 0)
            engine.editTag(posts, add, remove);
        for (Post post : posts) {
            postIds.add(post.id);
        }

        // Skipped when the batch is empty.
        if (postIds.size() > 0)
            dao.updateBothStatuses(postIds, status, isSetStatus);
    }
}

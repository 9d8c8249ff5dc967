/*
 * Local storage operations a sync uses. They read posts whose status changed locally, write feeds,
 * posts, tags and statuses received from the server, and track per post whether content,
 * enclosures and images have loaded. MainSyncTask takes one instance from SyncContext and closes
 * it in both completion callbacks, so it should not be used after either of them.
 */
package ru.qualatix.sync;

import android.database.Cursor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.qualatix.myreader.model.AtomResult;
import ru.qualatix.myreader.model.Cat;
import ru.qualatix.myreader.model.Feed;
import ru.qualatix.myreader.model.LoadInfo;
import ru.qualatix.myreader.model.Post;
import ru.qualatix.myreader.model.PostStatus;
import ru.qualatix.myreader.model.SortInfo;

public interface SyncDao {

    /**
     * Called once per status and direction by startUpdateStatus; the result is split into upload
     * batches.
     */
    public List<Post> fetchPostsWithChangedStatus(long accountId, PostStatus status, boolean isSetStatus);

    /**
     * Called first in every sync, before any server work.
     */
    public void updateLastUpdated(long accountId);
    public void updatePostTagFromServer(long accountId, String tag, List<String> ids, Map<String, Cat> cats);

    public void updatePosts(long accountId, AtomResult atom,
                            Map<String, Feed> feeds,
                            Map<String, Cat> cats, boolean createIfNotExists);

    public String insertLentaPosts(long accountId, AtomResult atom,
                              Map<String, Feed> feeds, Map<String, Cat> cats,
                              int maxPostNumber,
                              LoadInfo current);

    public Cursor fetchNotLoadedPosts(long accountId, boolean accountLoad, boolean onlyForUnread);

    public Cursor fetchNotLoadedEnclosures(long accountId, String accountLoad, boolean onlyForUnread);

    public void updateContentLoaded(long postId, boolean hasErrors);

    public void updateEnclosureLoaded(long postId, boolean hasErrors);

    public void updateFeeds(long accountId, List<Feed> feeds,
                            Map<String, Feed> feedsMap, Map<String, Cat> catsMap,
                            List<Cat> catsList, SortInfo sortInfo, Map<String, String> ordering);

    public StringBuilder getCached(long postId);

    public StringBuilder getRssContent(long postId);

    public Cursor fetchPostsNoImages(long accountId, boolean accountLoad, boolean onlyForUnread);

    public int fetchPostsWithImagesCount(long accountId);

    public int fetchPostsWithContentCount(long accountId);

    public int fetchPostsWithEnclosureCount(long accountId);

    public Long getOldestCrawlTime(long accountId);

    public Collection<String> updatePostStatusesFromServer(long accountId, PostStatus status, boolean isSetStatus,
                                                      List<String> ids);

    public void updateAllImagesLoaded(long id, boolean hasErrors);

    /**
     * SaveStatusTask passes each batch's distinct post ids here after its server edit returns.
     */
    public void updateBothStatuses(Set<Long> ids, PostStatus status, boolean isSetStatus);

    public void deleteOldPosts(long accountId, int maxPostAge, int maxStarredPostAge);

    /**
     * Called when the sync ends, whether it succeeded or failed.
     */
    public void close();

    public List<Long> fetchPostIds();
}

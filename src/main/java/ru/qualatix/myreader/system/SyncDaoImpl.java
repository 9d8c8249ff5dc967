/*
 * Implements the sync module's SyncDao interface on top of the application's database sync dao, so
 * generic sync code can read and write posts, feeds, categories and load flags. Almost every
 * method passes its arguments unchanged to the dao taken from ValraZo and returns its result as
 * is. The exceptions are getCached and getRssContent, which go to TextSourceHelper by post id. The
 * class keeps no state apart from that dao reference.
 */
package ru.qualatix.myreader.system;

import android.content.Context;
import android.database.Cursor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.model.AtomResult;
import ru.qualatix.myreader.model.Cat;
import ru.qualatix.myreader.model.Feed;
import ru.qualatix.myreader.model.LoadInfo;
import ru.qualatix.myreader.model.Post;
import ru.qualatix.myreader.model.PostStatus;
import ru.qualatix.myreader.model.SortInfo;
import ru.qualatix.myreader.text.processing.TextSourceHelper;
import ru.qualatix.sync.SyncDao;

/**
 * Adds no caching, locking or transaction handling around the forwarded calls; any of that is left
 * to the dao.
 */
public final class SyncDaoImpl implements SyncDao {
    /**
     * Taken from ValraZo when the instance is built, so ValraZo must already hold its sync
     * dao; every instance shares that one dao.
     */
    private final ru.qualatix.myreader.db.sync.SyncDao dao = ValraZo.getSyncDao();

    /**
     * The context is not used; the dao comes from ValraZo instead.
     */
    public SyncDaoImpl(Context ctx) {
        // ValraZo already has dao for Context
    }

    /**
     * Closing this wrapper must not close the shared dao, which other users of ValraZo still
     * hold.
     */
    @Override
    public void close() {
        // do nothing. Dao is managed by ValraZo class
    }

    @Override
    public final void updateLastUpdated(long accountId) {
        dao.updateLastUpdated(accountId);
    }

    @Override
    public final List<Post> fetchPostsWithChangedStatus(long accountId, PostStatus status,
                                                  boolean isSetStatus) {
        // The status and the isSetStatus flag reach the dao unchanged, and the list it returns is
        // handed back without filtering.
        return dao.fetchPostsWithChangedStatus(accountId, status, isSetStatus);
    }

    @Override
    public List<Long> fetchPostIds() {
        return dao.fetchPostIds();
    }

    @Override
    public void updateBothStatuses(Set<Long> postIds, PostStatus status, boolean setFlag) {
        // The whole id set goes to the dao in one call, so an empty set still reaches it.
        dao.updateBothStatuses(postIds, status, setFlag);
    }

    @Override
    public Long getOldestCrawlTime(long accountId) {
        return dao.getOldestCrawlTime(accountId);
    }

    @Override
    public void updateFeeds(long accountId, List<Feed> subscriptions, Map<String, Feed> feedsIds, Map<String, Cat> catsIds, List<Cat> cats, SortInfo sorting, Map<String, String> ordering) {
        dao.updateFeeds(accountId, subscriptions, feedsIds, catsIds, cats, sorting, ordering);
    }

    @Override
    public void updatePostTagFromServer(long accountId, String tag, List<String> ids, Map<String, Cat> catIds) {
        dao.updatePostTagFromServer(accountId, tag, ids, catIds);
    }

    @Override
    public Collection<String> updatePostStatusesFromServer(long accountId, PostStatus status, boolean newStatus, List<String> ids) {
        return dao.updatePostStatusesFromServer(accountId, status, newStatus, ids);
    }

    @Override
    public void updatePosts(long accountId, AtomResult atomResult, Map<String, Feed> feedsIds, Map<String, Cat> catIds, boolean createIfNotExists) {
        dao.updatePosts(accountId, atomResult, feedsIds, catIds, createIfNotExists);
    }

    @Override
    public void deleteOldPosts(long accountId, int maxPostAge, int maxStarredPostAge) {
        // Both age limits are forwarded in the same order, regular before starred, with no range
        // check here.
        dao.deleteOldPosts(accountId, maxPostAge , maxStarredPostAge);
    }

    @Override
    public String insertLentaPosts(long accountId, AtomResult atomResult, Map<String, Feed> feedsIds, Map<String, Cat> catIds, int maxPostNumber, LoadInfo info) {
        // maxPostNumber and the LoadInfo are forwarded with no bounds or null check here.
        return dao.insertLentaPosts(accountId, atomResult, feedsIds, catIds, maxPostNumber, info);
    }

    /**
     * The Cursor-returning fetches hand the dao's cursor straight to the caller, which must close
     * it because this wrapper keeps no reference to it.
     */
    @Override
    public Cursor fetchNotLoadedPosts(long accountId, boolean accountLoad, boolean onlyForUnread) {
        return dao.fetchNotLoadedPosts(accountId, accountLoad, onlyForUnread);
    }

    @Override
    public int fetchPostsWithContentCount(long accountId) {
        return dao.fetchPostsWithContentCount(accountId);
    }

    @Override
    public Cursor fetchNotLoadedEnclosures(long accountId, String accountLoad, boolean onlyForUnread) {
        // Unlike its neighbours, this fetch takes accountLoad as a String, which is forwarded as
        // is.
        return dao.fetchNotLoadedEnclosures(accountId, accountLoad, onlyForUnread);
    }

    @Override
    public int fetchPostsWithEnclosureCount(long accountId) {
        return dao.fetchPostsWithEnclosureCount(accountId);
    }

    @Override
    public Cursor fetchPostsNoImages(long accountId, boolean accountLoad, boolean onlyForUnread) {
        return dao.fetchPostsNoImages(accountId, accountLoad, onlyForUnread);
    }

    @Override
    public int fetchPostsWithImagesCount(long accountId) {
        return dao.fetchPostsWithImagesCount(accountId);
    }

    /**
     * These text lookups bypass the dao: cached text and RSS text both come from TextSourceHelper,
     * keyed only by postId, with no account id.
     */
    @Override
    public StringBuilder getCached(long postId) {
        return TextSourceHelper.getCached(postId);
    }

    @Override
    public StringBuilder getRssContent(long postId) {
        return TextSourceHelper.getRss(postId);
    }

    /**
     * hasErrors is passed through, so the dao, not this wrapper, decides how a failed load is
     * recorded.
     */
    @Override
    public void updateEnclosureLoaded(long postId, boolean hasErrors) {
        dao.updateEnclosureLoaded(postId, hasErrors);
    }

    @Override
    public void updateContentLoaded(long postId, boolean hasErrors) {
        dao.updateContentLoaded(postId, hasErrors);
    }

    @Override
    public void updateAllImagesLoaded(long postId, boolean hasErrors) {
        dao.updateAllImagesLoaded(postId, hasErrors);
    }
}

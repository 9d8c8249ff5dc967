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
                                                  boolean read) {
        return dao.fetchPostsWithChangedStatus(accountId, status, read);
    }

    @Override
    public List<Long> fetchPostIds() {
        return dao.fetchPostIds();
    }

    @Override
    public void updateBothStatuses(Set<Long> postIds, PostStatus status, boolean setFlag) {
        dao.updateBothStatuses(postIds, status, setFlag);
    }

    @Override
    public Long getOldestCrawlTime(long accountId) {
        return dao.getOldestCrawlTime(accountId);
    }

    @Override
    public void updateFeeds(long accountId, List<Feed> subscriptions, Map<String, Feed> feedsIds, Map<String, Cat> catsIds, List<Cat> cats, SortInfo sorting, Map<String, String> newFeedIds) {
        dao.updateFeeds(accountId, subscriptions, feedsIds, catsIds, cats, sorting, newFeedIds);
    }

    @Override
    public void updatePostTagFromServer(long accountId, String contents, List<String> ids, Map<String, Cat> catIds) {
        dao.updatePostTagFromServer(accountId, contents, ids, catIds);
    }

    @Override
    public Collection<String> updatePostStatusesFromServer(long accountId, PostStatus status, boolean newStatus, List<String> ids) {
        return dao.updatePostStatusesFromServer(accountId, status, newStatus, ids);
    }

    @Override
    public void updatePosts(long accountId, AtomResult atomResult, Map<String, Feed> feedsIds, Map<String, Cat> catIds, boolean accountPro) {
        dao.updatePosts(accountId, atomResult, feedsIds, catIds, accountPro);
    }

    @Override
    public void deleteOldPosts(long accountId, int i, int maxall) {
        dao.deleteOldPosts(accountId, i , maxall);
    }

    @Override
    public String insertLentaPosts(long accountId, AtomResult atomResult, Map<String, Feed> feedsIds, Map<String, Cat> catIds, int i2, LoadInfo info) {
        return dao.insertLentaPosts(accountId, atomResult, feedsIds, catIds, i2, info);
    }

    /**
     * The returned Cursor belongs to the caller, who must close it.
     */
    @Override
    public Cursor fetchNotLoadedPosts(long accountId, boolean saveIfNew, boolean saveFeedUnread) {
        return dao.fetchNotLoadedPosts(accountId, saveIfNew, saveFeedUnread);
    }

    @Override
    public int fetchPostsWithContentCount(long accountId) {
        return dao.fetchPostsWithContentCount(accountId);
    }

    /**
     * The returned Cursor belongs to the caller, who must close it.
     */
    @Override
    public Cursor fetchNotLoadedEnclosures(long accountId, String content, boolean feedUnread) {
        return dao.fetchNotLoadedEnclosures(accountId, content, feedUnread);
    }

    @Override
    public int fetchPostsWithEnclosureCount(long accountId) {
        return dao.fetchPostsWithEnclosureCount(accountId);
    }

    /**
     * The returned Cursor belongs to the caller, who must close it.
     */
    @Override
    public Cursor fetchPostsNoImages(long accountId, boolean onlyNew, boolean feedUnread) {
        return dao.fetchPostsNoImages(accountId, onlyNew, feedUnread);
    }

    @Override
    public int fetchPostsWithImagesCount(long accountId) {
        return dao.fetchPostsWithImagesCount(accountId);
    }

    /**
     * Cached and RSS text come from TextSourceHelper, not from the dao.
     */
    @Override
    public StringBuilder getCached(long postId) {
        return TextSourceHelper.getCached(postId);
    }

    @Override
    public StringBuilder getRssContent(long postId) {
        return TextSourceHelper.getRss(postId);
    }

    @Override
    public void updateEnclosureLoaded(long li, boolean i) {
        dao.updateEnclosureLoaded(li, i);
    }

    @Override
    public void updateContentLoaded(long li, boolean i) {
        dao.updateContentLoaded(li, i);
    }

    @Override
    public void updateAllImagesLoaded(long postId, boolean b) {
        dao.updateAllImagesLoaded(postId, b);
    }
}

package ru.qualatix.myreader.newimpl.posts;

/**
 * Projections over the post_item view (content://ru.qualatix.myreader.db/post_items/...) with the
 * positions of their columns. Column 0 is always _id, which CursorAdapter uses as the row id.
 */
public class PostsQueries {

    /**
     * Only the post id: enough for the post pager, which loads each post itself.
     */
    public interface PostSimpleQuery {
        String[] PROJECTION = {"_id"};

        int _ID = 0;
    }

    /**
     * What a row of the post list shows.
     */
    public interface PostListQuery {
        String[] PROJECTION = {"_id", "title", "published", "feed_title", "status", "image"};

        int _ID = 0;
        int TITLE = 1;
        int PUBLISHED = 2;
        int FEED_TITLE = 3;
        int STATUS = 4;
        int IMAGE = 5;
    }
}

/*
 * Collects table and column names as interface constants, which are implicitly public, static and
 * final, so every query shares one spelling. Top-level constants name the tables, Common holds
 * column names used across several tables, and each nested interface lists the columns of one
 * table.
 */
package ru.valrazo.data;

/**
 * Nine table names follow, one per constant.
 */
public interface Tables {
    String FEED = "feed";
    String POST_LOAD = "post_load";
    String LOAD_INFO = "load_info";
    String INTER = "inter";
    String CAT = "cat";
    String FEED_CAT = "feed_cat";
    String POST_CAT = "post_cat";
    String POST = "post";
    String ACCOUNT = "account";

    /**
     * Several names here reappear with the same string in table interfaces, for example
     * Common.TITLE and Post.TITLE are both "title", so either constant selects the same column.
     */
    interface Common{
        String _ID = "_id";
        String SORTID = "sortid";
        String ACCOUNT_ID = "account_id";
        String LABEL = "label";
        String STATE = "state";
        String CRAWL = "crawl";
        String UNREAD_SERVER = "unread_server";
        String UNREAD_LOCAL = "unread_local";
        String TITLE = "title";
        String POST_ID = "post_id";
        String FEED_ID = "feed_id";
        String CAT_ID = "cat_id";
        String UPDATED = "updated";
    }




    interface Post{
        String CUSTOM_SETTINGS = "custom_settings";
        String VIA = "via";
        String READ_STATUS = "read_status";
        String CONTENT_LOADED = "content_loaded";
        String IMAGES_LOADED = "images_loaded";
        String OPEN_CACHED = "open_cached";
        String MOBILIZER = "mobilizer";
        String VIEW_OPEN = "view_open";
        String THUMBNAIL_CACHED = "thumbnail_cached";
        String GOOGLE_ID = "google_id";
        String STARRED_STATUS = "starred_status";
        String IMAGE = "image";
        String LINK = "link";
        String TITLE = "title";
        String SUMMARY = "summary";
        String UPDATED = "updated";
        String AUTHOR = "author";
        String PUBLISHED = "published";
        String FEED_TITLE = "feed_title";
        String LIKING_USERS = "liking_users";
        String ENCLOSURE_LOADED = "enclosure_loaded";
        String ENCLOSURE_LINK = "enclosure_link";
        String ENCLOSURE_TYPE = "enclosure_type";
    }


    /**
     * CUSTOM_SETTINGS, OPEN_CACHED, MOBILIZER and VIEW_OPEN carry the same strings as the Post
     * constants of those names.
     */
    interface Feed{
        String CUSTOM_SETTINGS = "custom_settings";
        String LOAD_AUDIO = "load_audio";
        String OPEN_CACHED = "open_cached";
        String MOBILIZER = "mobilizer";
        String LOAD_VIDEO = "load_video";
        String LOAD_IMAGES = "load_images";
        String LOAD_CONTENT = "load_content";
        String BROADCAST = "broadcast";
        String UPDATED = "updated";
        String FIRST_ITEM_MSEC = "first_item_msec";
        String TITLE = "title";
        String BASE_LINK = "base_link";
        String ACCOUNT_ID = "account_id";
        String VIEW_OPEN = "view_open";
        String SORTID = "sortid";
    }

    interface PostLoad{
        String POST_ID = "post_id";
        String LOAD_ID = "load_id";
    }

    interface LoadInfo{
        String UNREAD = "unread";
        String CONTINUATION = "continuation";
        String DIRECTION = "direction";
        String ACTUAL = "actual";
        String STREAM_TYPE = "stream_type";
        String STREAM_ID = "stream_id";
    }

    /**
     * STREAM_ID, STREAM_TYPE and UNREAD have the same column names as their LoadInfo counterparts.
     */
    interface Inter{
        String STREAM_ID = "stream_id";
        String ACCOUNT_ID = "account_id";
        String STREAM_TYPE = "stream_type";
        String UNREAD = "unread";
        String END_CRAWL = "end_crawl";
        String START_CRAWL = "start_crawl";
        String STATUS = "status";
    }

    interface Account{
        String SOURCE = "source";
        String LAST_UPDATED = "last_updated";
        String AUTH = "auth";
    }
}

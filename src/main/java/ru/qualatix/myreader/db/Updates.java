/*
 * Holds SQL batches that carry a SQLite schema forward, keyed by the schema version each batch
 * produces, with every key from 26 through 59 present. A static initializer fills the map once,
 * when the class is loaded. getScript is the only member that reads it, and it returns the
 * statements for one target version. Inside a batch the order of statements matters: a column is
 * added before an update copies into it, and a view is dropped before it is created again, because
 * SQLite cannot alter an existing view. Many later versions rebuild root_feed_item, feed_item and
 * post_item so that new table columns appear through them.
 */
package ru.qualatix.myreader.db;

import java.util.HashMap;
import java.util.Map;

/**
 * The class holds no instance state, since every member is static. Other classes in the db package
 * reach the table only through getScript.
 */
final class Updates {
    // SQL statements that bring the database up to the given schema version
 	private static Map<Integer, String[]> scripts = new HashMap<Integer, String[]>();
    static {
        // Version 26 adds a table of stack-trace texts. In SQLite, AUTOINCREMENT keeps a deleted
        // row's id from being handed out again, and stacktrace cannot be null.
        scripts.put(26, new String[]{"create table exc(_id integer primary key autoincrement, stacktrace text not null);"});
        // SQLite accepts a NOT NULL column in ALTER TABLE ADD COLUMN only when it has a non-null
        // default. Here default 0 meets that rule and also gives every row already in feed and cat
        // the value 0.
        scripts.put(27, new String[]{
                "alter table feed add column updated integer not null default 0;",
                "alter table cat add column updated integer not null default 0;"
        });

        // Each of the starred and shared flags gets a local column and a server column, all NOT
        // NULL with default 0. Posts that exist before this step therefore start with both copies
        // at 0.
        scripts.put(28, new String[]{
                "alter table post add column starred_status integer not null default 0;",
                "alter table post add column server_starred_status integer not null default 0;",
                "alter table post add column shared_status integer not null default 0;",
                "alter table post add column server_shared_status integer not null default 0;"
        });

        // Versions 29 and 30 are present as empty arrays rather than missing. getScript therefore
        // returns a zero-length batch for them, while a key that is not in the map, such as 25 or
        // 60, returns null.
        scripts.put(29, new String[]{
        });

        // Like 29, this entry has no statements, and it keeps the keys from 26 to 59 unbroken.
        scripts.put(30, new String[]{
        });

        // last_updated has neither a default nor NOT NULL, so every account that exists at this
        // step holds null in it. That matters for version 52, whose view tests last_updated <> 0.
        // The test gives null rather than true for such rows, so they are dropped from the result.
        scripts.put(31, new String[]{
                "alter table account add column last_updated integer"
        });

        // images_loaded is NOT NULL with default 0, so every post already stored starts at 0.
        scripts.put(32, new String[]{
                "alter table post add column images_loaded integer not null default 0"
        });

        // key_code is nullable text, so accounts that exist before this step get null.
        scripts.put(33, new String[]{
                "alter table account add column key_code text;"
        });

        // The sortid columns have no default, so existing categories and feed_cat links start with
        // null ordering keys. The trailing comma after the last string is legal in a Java array
        // initializer and adds no extra element.
        scripts.put(34, new String[]{
                "alter table cat add column sortid integer",
                "alter table feed_cat add column sortid integer",
        });

        // This gives feeds the same nullable sortid that categories received in version 34. All
        // three sortid columns are later exposed through the root_feed_item and feed_item views.
        scripts.put(35, new String[]{
                "alter table feed add column sortid integer",
        });

        // These counters on feed, cat and account are nullable with no default, so they stay null
        // on existing rows until a write sets them. The views built in version 48 select them from
        // all three tables.
        scripts.put(36, new String[]{
                "alter table feed add column starred_count integer",
                "alter table feed add column shared_count integer",
                "alter table cat add column starred_count integer",
                "alter table cat add column shared_count integer",
                "alter table account add column starred_count integer",
                "alter table account add column shared_count integer",
        });

        // Like version 27, default 0 lets the NOT NULL column be added to feed_cat rows that
        // already exist.
        scripts.put(37, new String[]{
                "alter table feed_cat add column updated integer not null default 0;",
        });

        // source is NOT NULL with default 0, so every existing account gets 0.
        scripts.put(38, new String[]{
                "alter table account add column source integer not null default 0;",
        });

        // The liked batch follows the pattern of versions 28 and 36. The post flags are NOT NULL
        // with default 0, in a local and a server copy. The per-feed, per-category and per-account
        // counts stay nullable.
        scripts.put(39, new String[]{
                "alter table post add column liked_status integer not null default 0;",
                "alter table post add column server_liked_status integer not null default 0;",
                "alter table feed add column liked_count integer",
                "alter table cat add column liked_count integer",
                "alter table account add column liked_count integer",
        });

        // broadcast has no default, so existing feeds hold null, and the later views treat null
        // the same as 0. post_cat has the primary key (post_id, cat_id), so a post links to a
        // given category at most once. Its cascades remove links when the post, category or
        // account row is deleted, but only while SQLite foreign-key enforcement is on for the
        // connection.
        scripts.put(40, new String[]{
                "alter table feed add column broadcast integer",
                "create table post_cat(cat_id integer references cat(_id) on delete cascade, post_id integer references post(_id) on delete cascade, account_id integer not null references account(_id) on delete cascade, primary key(post_id, cat_id))",
                "alter table cat add column feed_count integer",
        });

        // via is nullable text with no default, so existing posts get null.
        scripts.put(41, new String[]{
                "alter table post add column via text",
        });
        // liking_users has default 0 but is not NOT NULL. Existing rows get 0, yet a later write
        // may still store null.
        scripts.put(42, new String[]{
                "alter table post add column liking_users integer default 0",
        });
        // The two columns must exist before the updates fill them. The first update sets load_info
        // only for posts whose load_session is neither null nor 0, using the account of the post's
        // feed. For example, a post with feed_id 7, whose feed row has account_id 3, gets
        // 'account:3'. If no feed row matches, the subquery yields null and load_info stays null.
        // actual becomes 1 where last_loaded is set, and stays null elsewhere because it has no
        // default.
        scripts.put(43, new String[]{
                "alter table post add column load_info text",
                "alter table post add column actual integer",
                "update post set load_info = (select 'account:' || f.account_id from feed f where f._id = post.feed_id) where load_session is not null and load_session <> 0",
                "update post set actual = 1 where last_loaded is not null",
        });
        // In SQLite the declared type int gives the same integer affinity as integer. With NOT
        // NULL and default 0, every existing post gets enclosure_type 0, while enclosure_link
        // stays null.
        scripts.put(44, new String[]{
                "alter table post add column enclosure_link text",
                "alter table post add column enclosure_type int default 0 not null",
        });
        // enclosure_type_s is nullable text that sits beside the integer enclosure_type added in
        // version 44.
        scripts.put(45, new String[]{
                "alter table post add column enclosure_type_s text",
        });
        // Both flags are NOT NULL with default 0, so posts stored earlier all start at 0.
        scripts.put(46, new String[]{
                "alter table post add column content_loaded integer not null default 0",
                "alter table post add column enclosure_loaded integer not null default 0",
        });
        // The defaults fill each existing feed: custom_settings, load_audio, load_video and
        // load_images are 0, load_content is 'NEVER', view_open is 'RSS' and open_cached is 1. The
        // text defaults must be valid values for whatever code reads these columns.
        scripts.put(47, new String[]{
                "alter table feed add column custom_settings int not null default 0",
                "alter table feed add column load_content text not null default 'NEVER'",
                "alter table feed add column load_audio int not null default 0",
                "alter table feed add column load_video int not null default 0",
                "alter table feed add column load_images int not null default 0",
                "alter table feed add column view_open text not null default 'RSS'",
                "alter table feed add column open_cached int not null default 1"
        });
        // root_feed_item joins three branches with union all. The first gives one synthetic row
        // per account, with _id 0, str_id 'all', feed_count 1 and sortid -1. The second gives
        // every category. The third gives each feed that is not broadcast and has no feed_cat
        // link. The branches line up by position, and the column names come from the first branch,
        // so each branch must keep 13 columns in the same order. feed_item yields one row per
        // feed_cat link, so a feed in two categories appears twice. If the linked feed is missing,
        // its columns come back null.
        scripts.put(48, new String[] {
                "create view root_feed_item as\n" +
                        "  select\n" +
                        "          0   _id,\n" +
                        "          _id account_id,\n" +
                        "          'all' str_id,\n" +
                        "          'all' label,\n" +
                        "          'cat' type,\n" +
                        "          last_post,\n" +
                        "          unread_posts,\n" +
                        "          total_posts,\n" +
                        "          starred_count,\n" +
                        "          shared_count,\n" +
                        "          liked_count,\n" +
                        "          1 feed_count,\n" +
                        "          -1 sortid\n" +
                        "  from account\n" +
                        "  union all\n" +
                        "  select  _id,\n" +
                        "          account_id,\n" +
                        "          cat_id str_id,\n" +
                        "          label,\n" +
                        "          'cat' type,\n" +
                        "          last_post,\n" +
                        "          unread_posts,\n" +
                        "          total_posts,\n" +
                        "          starred_count,\n" +
                        "          shared_count,\n" +
                        "          liked_count,\n" +
                        "          feed_count,\n" +
                        "          sortid\n" +
                        "  from cat\n" +
                        "  union all\n" +
                        "  select  _id,\n" +
                        "          account_id,\n" +
                        "          feed_id str_id,\n" +
                        "          title label,\n" +
                        "          'feed' type,\n" +
                        "          last_post,\n" +
                        "          unread_posts,\n" +
                        "          total_posts,\n" +
                        "          starred_count,\n" +
                        "          shared_count,\n" +
                        "          liked_count,\n" +
                        "          0 feed_count,\n" +
                        "          sortid\n" +
                        "  from feed\n" +
                        "  where (broadcast is null or broadcast = 0)\n" +
                        "    and not exists(select 1 from feed_cat where feed_id = _id);",
                "create view feed_item as \n" +
                        "select f._id, \n" +
                        "       f.account_id,\n" +
                        "       f.feed_id str_id, \n" +
                        "       f.title label, \n" +
                        "       'feed' type,\n" +
                        "       f.last_post,  \n" +
                        "       f.unread_posts, \n" +
                        "       f.total_posts,\n" +
                        "       f.starred_count, \n" +
                        "       f.shared_count, \n" +
                        "       f.liked_count,\n" +
                        "       0 feed_count,\n" +
                        "       f.sortid,\n" +
                        "       fc.cat_id cat_id\n" +
                        "  from feed_cat fc \n" +
                        "  left outer join feed f \n" +
                        "    on fc.feed_id = f._id;"
        });
        // post_item returns every post with its feed's settings attached. The left outer join
        // keeps a post whose feed_id matches no feed, with all f columns null. The p.* leaves the
        // view's post columns to whatever the post table holds.
        scripts.put(49, new String[] {
                "create view post_item as\n" +
                       "select p.*,\n" +
                       "       f.title feed_title,\n" +
                       "       f.open_cached,\n" +
                       "       f.load_content,\n" +
                       "       f.load_audio,\n" +
                       "       f.load_video,\n" +
                       "       f.view_open,\n" +
                       "       f.account_id\n" +
                       "  from post p left outer join feed f on f._id = p.feed_id"
        });
        // The order is required: the four columns must be added before the updates copy into them.
        // After this step each *_save column equals its live counterpart. For example, a post with
        // status 1 and starred_status 0 gets read_status_save 1 and starred_status_save 0. Note
        // that the read flag's live column is named status.
        scripts.put(50, new String[] {
                "alter table post add column read_status_save integer not null default 0;",
                "alter table post add column starred_status_save integer not null default 0;",
                "alter table post add column shared_status_save integer not null default 0;",
                "alter table post add column liked_status_save integer not null default 0;",
                "update post set read_status_save = status;",
                "update post set starred_status_save = starred_status;",
                "update post set shared_status_save = shared_status;",
                "update post set liked_status_save = liked_status;",
        });
        // SQLite cannot alter a view and rejects creating one that already exists, so post_item is
        // dropped first. It is then rebuilt as in version 49, with f.custom_settings added from
        // version 47.
        scripts.put(51, new String[] {
            "drop view post_item",
            "create view post_item as\n" +
                    "select p.*,\n" +
                    "       f.title feed_title,\n" +
                    "       f.open_cached,\n" +
                    "       f.load_content,\n" +
                    "       f.load_audio,\n" +
                    "       f.load_video,\n" +
                    "       f.view_open,\n" +
                    "       f.account_id,\n" +
                    "       f.custom_settings\n" +
                    "  from post p left outer join feed f on f._id = p.feed_id"
        });
        // This rebuild differs from version 48 only in the account branch, which now keeps
        // accounts whose last_updated is not 0. A null last_updated makes the comparison null
        // rather than true, so such accounts are filtered out too. Those accounts then lose their
        // 'all' row.
        scripts.put(52, new String[] {
            "drop view root_feed_item",
            "create view root_feed_item as\n" +
                    "  select\n" +
                    "          0   _id,\n" +
                    "          _id account_id,\n" +
                    "          'all' str_id,\n" +
                    "          'all' label,\n" +
                    "          'cat' type,\n" +
                    "          last_post,\n" +
                    "          unread_posts,\n" +
                    "          total_posts,\n" +
                    "          starred_count,\n" +
                    "          shared_count,\n" +
                    "          liked_count,\n" +
                    "          1 feed_count,\n" +
                    "          -1 sortid\n" +
                    "  from account where last_updated <> 0\n" +
                    "  union all\n" +
                    "  select  _id,\n" +
                    "          account_id,\n" +
                    "          cat_id str_id,\n" +
                    "          label,\n" +
                    "          'cat' type,\n" +
                    "          last_post,\n" +
                    "          unread_posts,\n" +
                    "          total_posts,\n" +
                    "          starred_count,\n" +
                    "          shared_count,\n" +
                    "          liked_count,\n" +
                    "          feed_count,\n" +
                    "          sortid\n" +
                    "  from cat\n" +
                    "  union all\n" +
                    "  select  _id,\n" +
                    "          account_id,\n" +
                    "          feed_id str_id,\n" +
                    "          title label,\n" +
                    "          'feed' type,\n" +
                    "          last_post,\n" +
                    "          unread_posts,\n" +
                    "          total_posts,\n" +
                    "          starred_count,\n" +
                    "          shared_count,\n" +
                    "          liked_count,\n" +
                    "          0 feed_count,\n" +
                    "          sortid\n" +
                    "  from feed\n" +
                    "  where (broadcast is null or broadcast = 0)\n" +
                    "    and not exists(select 1 from feed_cat where feed_id = _id)"
        });
        // Both views are dropped before either is created. post_item now lists each post column by
        // name instead of p.*, so its columns are fixed by this list. A column added to post later
        // stays out of the view until the view is rebuilt, which is what versions 55 and 56 do.
        scripts.put(53, new String[] {
            "drop view feed_item",
            "drop view post_item",
            "create view feed_item as\n" +
                    "select f._id _id,\n" +
                    "       f.account_id account_id,\n" +
                    "       f.feed_id str_id,\n" +
                    "       f.title label,\n" +
                    "       'feed' type,\n" +
                    "       f.last_post last_post,\n" +
                    "       f.unread_posts unread_posts,\n" +
                    "       f.total_posts total_posts,\n" +
                    "       f.starred_count starred_count,\n" +
                    "       f.shared_count shared_count,\n" +
                    "       f.liked_count liked_count,\n" +
                    "       0 feed_count,\n" +
                    "       f.sortid sortid,\n" +
                    "       fc.cat_id cat_id\n" +
                    "  from feed_cat fc\n" +
                    "  left outer join feed f\n" +
                    "    on fc.feed_id = f._id",
            "create view post_item as\n" +
                    "select p._id _id,\n" +
                    "      p.feed_id feed_id,\n" +
                    "      p.google_id google_id,\n" +
                    "      p.title title,\n" +
                    "      p.published published,\n" +
                    "      p.updated updated,\n" +
                    "      p.link link,\n" +
                    "      p.summary summary,\n" +
                    "      p.author author,\n" +
                    "      p.crawl crawl,\n" +
                    "      p.status status,\n" +
                    "      p.read_status_save read_status_save,\n" +
                    "      p.server_status server_status,\n" +
                    "      p.starred_status starred_status,\n" +
                    "      p.starred_status_save starred_status_save,\n" +
                    "      p.server_starred_status server_starred_status,\n" +
                    "      p.shared_status shared_status,\n" +
                    "      p.shared_status_save shared_status_save,\n" +
                    "      p.server_shared_status server_shared_status,\n" +
                    "      p.images_loaded images_loaded,\n" +
                    "      p.liked_status liked_status,\n" +
                    "      p.liked_status_save liked_status_save,\n" +
                    "      p.server_liked_status server_liked_status,\n" +
                    "      p.via via,\n" +
                    "      p.liking_users liking_users,\n" +
                    "      p.load_info load_info,\n" +
                    "      p.continuation continuation,\n" +
                    "      p.actual actual,\n" +
                    "      p.enclosure_link enclosure_link,\n" +
                    "      p.enclosure_type enclosure_type,\n" +
                    "      p.enclosure_type_s enclosure_type_s,\n" +
                    "      p.content_loaded content_loaded,\n" +
                    "      p.enclosure_loaded enclosure_loaded,\n" +
                    "       f.title feed_title,\n" +
                    "       f.open_cached open_cached,\n" +
                    "       f.load_content load_content,\n" +
                    "       f.load_audio load_audio,\n" +
                    "       f.load_video load_video,\n" +
                    "       f.view_open view_open,\n" +
                    "       f.account_id account_id,\n" +
                    "       f.custom_settings custom_settings\n" +
                    "  from post p left outer join feed f on f._id = p.feed_id"
        });
        // root_feed_item is rebuilt with the same body as version 48, so every account again gets
        // its 'all' row whatever its last_updated holds. Only the closing semicolon differs.
        scripts.put(54, new String[] {
            "drop view root_feed_item",
            "create view root_feed_item as\n" +
                "  select\n" +
                "          0   _id,\n" +
                "          _id account_id,\n" +
                "          'all' str_id,\n" +
                "          'all' label,\n" +
                "          'cat' type,\n" +
                "          last_post,\n" +
                "          unread_posts,\n" +
                "          total_posts,\n" +
                "          starred_count,\n" +
                "          shared_count,\n" +
                "          liked_count,\n" +
                "          1 feed_count,\n" +
                "          -1 sortid\n" +
                "  from account \n" +
                "  union all\n" +
                "  select  _id,\n" +
                "          account_id,\n" +
                "          cat_id str_id,\n" +
                "          label,\n" +
                "          'cat' type,\n" +
                "          last_post,\n" +
                "          unread_posts,\n" +
                "          total_posts,\n" +
                "          starred_count,\n" +
                "          shared_count,\n" +
                "          liked_count,\n" +
                "          feed_count,\n" +
                "          sortid\n" +
                "  from cat\n" +
                "  union all\n" +
                "  select  _id,\n" +
                "          account_id,\n" +
                "          feed_id str_id,\n" +
                "          title label,\n" +
                "          'feed' type,\n" +
                "          last_post,\n" +
                "          unread_posts,\n" +
                "          total_posts,\n" +
                "          starred_count,\n" +
                "          shared_count,\n" +
                "          liked_count,\n" +
                "          0 feed_count,\n" +
                "          sortid\n" +
                "  from feed\n" +
                "  where (broadcast is null or broadcast = 0)\n" +
                "    and not exists(select 1 from feed_cat where feed_id = _id)"
        });
        // The image column has to exist before the new post_item refers to p.image. post_item is
        // then dropped and rebuilt from the version 53 list with image added after
        // enclosure_loaded.
        scripts.put(55, new String[]{
                "alter table post add column image text",
                "drop view post_item",
                "create view post_item as\n" +
                        "select p._id _id,\n" +
                        "      p.feed_id feed_id,\n" +
                        "      p.google_id google_id,\n" +
                        "      p.title title,\n" +
                        "      p.published published,\n" +
                        "      p.updated updated,\n" +
                        "      p.link link,\n" +
                        "      p.summary summary,\n" +
                        "      p.author author,\n" +
                        "      p.crawl crawl,\n" +
                        "      p.status status,\n" +
                        "      p.read_status_save read_status_save,\n" +
                        "      p.server_status server_status,\n" +
                        "      p.starred_status starred_status,\n" +
                        "      p.starred_status_save starred_status_save,\n" +
                        "      p.server_starred_status server_starred_status,\n" +
                        "      p.shared_status shared_status,\n" +
                        "      p.shared_status_save shared_status_save,\n" +
                        "      p.server_shared_status server_shared_status,\n" +
                        "      p.images_loaded images_loaded,\n" +
                        "      p.liked_status liked_status,\n" +
                        "      p.liked_status_save liked_status_save,\n" +
                        "      p.server_liked_status server_liked_status,\n" +
                        "      p.via via,\n" +
                        "      p.liking_users liking_users,\n" +
                        "      p.load_info load_info,\n" +
                        "      p.continuation continuation,\n" +
                        "      p.actual actual,\n" +
                        "      p.enclosure_link enclosure_link,\n" +
                        "      p.enclosure_type enclosure_type,\n" +
                        "      p.enclosure_type_s enclosure_type_s,\n" +
                        "      p.content_loaded content_loaded,\n" +
                        "      p.enclosure_loaded enclosure_loaded,\n" +
                        "      p.image,\n" +
                        "      f.title feed_title,\n" +
                        "      f.open_cached open_cached,\n" +
                        "      f.load_content load_content,\n" +
                        "      f.load_audio load_audio,\n" +
                        "      f.load_video load_video,\n" +
                        "      f.view_open view_open,\n" +
                        "      f.account_id account_id,\n" +
                        "      f.custom_settings custom_settings\n" +
                        "  from post p left outer join feed f on f._id = p.feed_id"
        });
        // This rebuild matches version 55 except that p.image carries the explicit alias image.
        // That fixes the view column's name by the alias, so it does not depend on how SQLite
        // names an unaliased column.
        scripts.put(56, new String[]{
                "drop view post_item",
                "create view post_item as\n" +
                        "select p._id _id,\n" +
                        "      p.feed_id feed_id,\n" +
                        "      p.google_id google_id,\n" +
                        "      p.title title,\n" +
                        "      p.published published,\n" +
                        "      p.updated updated,\n" +
                        "      p.link link,\n" +
                        "      p.summary summary,\n" +
                        "      p.author author,\n" +
                        "      p.crawl crawl,\n" +
                        "      p.status status,\n" +
                        "      p.read_status_save read_status_save,\n" +
                        "      p.server_status server_status,\n" +
                        "      p.starred_status starred_status,\n" +
                        "      p.starred_status_save starred_status_save,\n" +
                        "      p.server_starred_status server_starred_status,\n" +
                        "      p.shared_status shared_status,\n" +
                        "      p.shared_status_save shared_status_save,\n" +
                        "      p.server_shared_status server_shared_status,\n" +
                        "      p.images_loaded images_loaded,\n" +
                        "      p.liked_status liked_status,\n" +
                        "      p.liked_status_save liked_status_save,\n" +
                        "      p.server_liked_status server_liked_status,\n" +
                        "      p.via via,\n" +
                        "      p.liking_users liking_users,\n" +
                        "      p.load_info load_info,\n" +
                        "      p.continuation continuation,\n" +
                        "      p.actual actual,\n" +
                        "      p.enclosure_link enclosure_link,\n" +
                        "      p.enclosure_type enclosure_type,\n" +
                        "      p.enclosure_type_s enclosure_type_s,\n" +
                        "      p.content_loaded content_loaded,\n" +
                        "      p.enclosure_loaded enclosure_loaded,\n" +
                        "      p.image image,\n" +
                        "      f.title feed_title,\n" +
                        "      f.open_cached open_cached,\n" +
                        "      f.load_content load_content,\n" +
                        "      f.load_audio load_audio,\n" +
                        "      f.load_video load_video,\n" +
                        "      f.view_open view_open,\n" +
                        "      f.account_id account_id,\n" +
                        "      f.custom_settings custom_settings\n" +
                        "  from post p left outer join feed f on f._id = p.feed_id"
        });
        // base_link is nullable text on feed. Until version 58 rebuilds the views, it is not
        // visible through root_feed_item or feed_item.
        scripts.put(57, new String[]{
                "alter table feed add column base_link text",
        });
        // Both views are dropped before either is recreated. In root_feed_item, base_link must sit
        // sixth in all three branches, because union all matches columns by position. The account
        // and category branches supply null there and the feed branch supplies the real column.
        // feed_item puts base_link after liked_count, which is fine because it is a separate view.
        scripts.put(58, new String[]{
                "drop view root_feed_item",
                "drop view feed_item",
                "create view root_feed_item as\n" +
                        "  select\n" +
                        "          0   _id,\n" +
                        "          _id account_id,\n" +
                        "          'all' str_id,\n" +
                        "          'all' label,\n" +
                        "          'cat' type,\n" +
                        "          null base_link,\n" +
                        "          last_post,\n" +
                        "          unread_posts,\n" +
                        "          total_posts,\n" +
                        "          starred_count,\n" +
                        "          shared_count,\n" +
                        "          liked_count,\n" +
                        "          1 feed_count,\n" +
                        "          -1 sortid\n" +
                        "  from account\n" +
                        "  union all\n" +
                        "  select  _id,\n" +
                        "          account_id,\n" +
                        "          cat_id str_id,\n" +
                        "          label,\n" +
                        "          'cat' type,\n" +
                        "          null base_link,\n" +
                        "          last_post,\n" +
                        "          unread_posts,\n" +
                        "          total_posts,\n" +
                        "          starred_count,\n" +
                        "          shared_count,\n" +
                        "          liked_count,\n" +
                        "          feed_count,\n" +
                        "          sortid\n" +
                        "  from cat\n" +
                        "  union all\n" +
                        "  select  _id,\n" +
                        "          account_id,\n" +
                        "          feed_id str_id,\n" +
                        "          title label,\n" +
                        "          'feed' type,\n" +
                        "          base_link,\n" +
                        "          last_post,\n" +
                        "          unread_posts,\n" +
                        "          total_posts,\n" +
                        "          starred_count,\n" +
                        "          shared_count,\n" +
                        "          liked_count,\n" +
                        "          0 feed_count,\n" +
                        "          sortid\n" +
                        "  from feed\n" +
                        "  where (broadcast is null or broadcast = 0)\n" +
                        "    and not exists(select 1 from feed_cat where feed_id = _id)",
                "create view feed_item as\n" +
                        "select f._id _id,\n" +
                        "       f.account_id account_id,\n" +
                        "       f.feed_id str_id,\n" +
                        "       f.title label,\n" +
                        "       'feed' type,\n" +
                        "       f.last_post last_post,\n" +
                        "       f.unread_posts unread_posts,\n" +
                        "       f.total_posts total_posts,\n" +
                        "       f.starred_count starred_count,\n" +
                        "       f.shared_count shared_count,\n" +
                        "       f.liked_count liked_count,\n" +
                        "       f.base_link base_link,\n" +
                        "       0 feed_count,\n" +
                        "       f.sortid sortid,\n" +
                        "       fc.cat_id cat_id\n" +
                        "  from feed_cat fc\n" +
                        "  left outer join feed f\n" +
                        "    on fc.feed_id = f._id"
        });
        // mobilizer is nullable text on feed with no default, so existing feeds get null. No view
        // is rebuilt here, so it is not exposed through root_feed_item or feed_item.
        scripts.put(59, new String[]{
                "alter table feed add column mobilizer text",
        });
    }

    /**
     * The result is the batch whose statements produce schema version versionTo. Running it is
     * left to the caller.
     */
    public static String[] getScript(int versionTo) {
        // HashMap.get returns null for any version without an entry, so only 26 through 59 give a
        // non-null result. Each call returns the same array instance held in the map, so writing
        // into the returned array changes what later calls see.
        return scripts.get(versionTo);
    }
}

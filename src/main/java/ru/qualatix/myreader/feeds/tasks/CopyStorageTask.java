/*
 * Moves all reader data between internal and SD storage in the direction given by the new setting.
 * Six tables are copied row by row into the destination database inside one transaction, and each
 * table's old to new _id mapping is recorded. Those mappings then drive renaming of post content
 * folders and post HTML files and copying of per-account preferences. Finally the source tables
 * are emptied and the storage setting is written according to success.
 */
package ru.qualatix.myreader.feeds.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.qualatix.common.PostTools;
import ru.qualatix.common.StreamTools;
import ru.qualatix.db.SafeSQLiteOpenHelper;
import ru.qualatix.db.copy.ColumnDescriptor;
import ru.qualatix.db.copy.FKColumnDescriptor;
import ru.qualatix.db.copy.IntColumnDescriptor;
import ru.qualatix.db.copy.LongColumnDescriptor;
import ru.qualatix.db.copy.TextColumnDescriptor;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.db.DataDescriptor;
import ru.qualatix.myreader.preferences.AccountPreferencesActivity;
import ru.qualatix.myreader.progress.ProgressDialogTask;

/**
 * в зависимости от новых настроек копирует данные на SD и обратно
 */
public class CopyStorageTask extends ProgressDialogTask {

  public CopyStorageTask(final boolean newSaveToSD) {
    this.newSaveToSD = newSaveToSD;
  }

  /**
   * True means the data should end up on SD, so the copy runs internal → SD; false runs SD →
   * internal.
   */
  private final boolean newSaveToSD;

  @Override
  public void run(final Context ctx) {
    final DataDescriptor sd = DataDescriptor.getSd();
    final DataDescriptor internal = DataDescriptor.getInternal();
    copy(ctx, newSaveToSD ? internal : sd, newSaveToSD ? sd : internal);
  }

  /**
   * Из одного дата дескриптора - в другой
   * 
   * @param ctx
   * 
   * @param from
   * @param to
   */
  private void copy(final Context ctx, final DataDescriptor from, final DataDescriptor to) {
    // Read in the finally block. Any exception before the last step leaves it false, so the
    // setting is restored to the old location while the exception still propagates.
    boolean success = false;
    try {

      final SafeSQLiteOpenHelper fromHelper = new SafeSQLiteOpenHelper(ctx, from, false);
      final SafeSQLiteOpenHelper toHelper = new SafeSQLiteOpenHelper(ctx, to, false);

      final SQLiteDatabase fromDB = fromHelper.getDatabase();
      final SQLiteDatabase toDB = toHelper.getDatabase();

      // Order matters: parents come before children. When feed, cat, feed_cat, post and post_cat
      // rows are copied, the account, feed, cat and post id maps they reference are already
      // filled.
      final String[] tables = new String[] { "account", "feed", "cat", "feed_cat", "post", "post_cat" };

      final Map<String, String[]> columns = new HashMap();
      final Map<String, ColumnDescriptor[]> columnDescriptors = new HashMap();
      // One map per table of old _id → new row id. The same map objects are handed to
      // FKColumnDescriptor below, so entries added while a parent table is copied are visible when
      // dependent rows are copied.
      final Map<String, Map<Long, Long>> ids = new HashMap();
      ids.put("account", new HashMap());
      ids.put("feed", new HashMap());
      ids.put("feed_cat", new HashMap());
      ids.put("post_cat", new HashMap());
      ids.put("cat", new HashMap());
      ids.put("post", new HashMap());
      // Column names and descriptors are matched by index, so both arrays must stay the same
      // length and order. In tables that have _id it comes first, because the loop reads the old
      // id from column 0.
      columns.put("account", new String[] { "_id", "auth", "label", "selected", "last_post", "total_posts",
          "unread_posts", "last_updated", "key_code", "starred_count", "shared_count", "liked_count", "source" });
      columnDescriptors.put("account", new ColumnDescriptor[] { LongColumnDescriptor.get(),
          TextColumnDescriptor.get(), TextColumnDescriptor.get(), IntColumnDescriptor.get(),
          LongColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get(),
          LongColumnDescriptor.get(), TextColumnDescriptor.get(), IntColumnDescriptor.get(),
          IntColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get() });
      columns.put("feed", new String[] { "_id", "feed_id", "title", "account_id", "last_post", "total_posts",
          "unread_posts", "updated", "sortid", "starred_count", "shared_count", "liked_count", "broadcast",
          "custom_settings", "load_content", "load_audio", "load_video", "load_images", "view_open", "open_cached", "base_link", "mobilizer" });
      columnDescriptors.put(
          "feed",
          new ColumnDescriptor[] { LongColumnDescriptor.get(), TextColumnDescriptor.get(),
              TextColumnDescriptor.get(), new FKColumnDescriptor(ids.get("account")), LongColumnDescriptor.get(),
              IntColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get(),
              IntColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get(),
              IntColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get(),
              TextColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get(),
              IntColumnDescriptor.get(), TextColumnDescriptor.get(), IntColumnDescriptor.get(),
              TextColumnDescriptor.get(), TextColumnDescriptor.get() });
      columns.put("cat", new String[] { "_id", "cat_id", "label", "account_id", "last_post", "total_posts",
          "unread_posts", "updated", "sortid", "starred_count", "shared_count", "liked_count", "feed_count" });
      columnDescriptors.put("cat", new ColumnDescriptor[] { LongColumnDescriptor.get(), TextColumnDescriptor.get(),
          TextColumnDescriptor.get(), new FKColumnDescriptor(ids.get("account")), LongColumnDescriptor.get(),
          IntColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get(),
          IntColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get() });
      columns.put("feed_cat", new String[] { "cat_id", "feed_id", "account_id", "sortid", "updated" });
      columnDescriptors.put("feed_cat", new ColumnDescriptor[] { new FKColumnDescriptor(ids.get("cat")),
          new FKColumnDescriptor(ids.get("feed")), new FKColumnDescriptor(ids.get("account")),
          IntColumnDescriptor.get(), IntColumnDescriptor.get() });

      columns.put(
          "post",
          new String[] { "_id", "feed_id", "google_id", "title", "published", "updated", "link", "summary", "author",
              "crawl", "continuation", "status", "server_status", "actual", "load_info", "starred_status",
              "server_starred_status", "read_status_save", "starred_status_save", "liked_status_save",
              "shared_status_save", "shared_status", "server_shared_status", "images_loaded", "liked_status",
              "server_liked_status", "via", "liking_users", "enclosure_link", "enclosure_type", "enclosure_type_s",
              "content_loaded", "enclosure_loaded", "image" });
      columnDescriptors.put("post",
          new ColumnDescriptor[] { LongColumnDescriptor.get(), new FKColumnDescriptor(ids.get("feed")),
              TextColumnDescriptor.get(), TextColumnDescriptor.get(), LongColumnDescriptor.get(),
              LongColumnDescriptor.get(), TextColumnDescriptor.get(), TextColumnDescriptor.get(),
              TextColumnDescriptor.get(), LongColumnDescriptor.get(), TextColumnDescriptor.get(),
              IntColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get(),
              TextColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get(),
              IntColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get(),
              IntColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get(),
              IntColumnDescriptor.get(), IntColumnDescriptor.get(), IntColumnDescriptor.get(),
              TextColumnDescriptor.get(), IntColumnDescriptor.get(), TextColumnDescriptor.get(),
              IntColumnDescriptor.get(), TextColumnDescriptor.get(), IntColumnDescriptor.get(),
              IntColumnDescriptor.get(), TextColumnDescriptor.get() });
      columns.put("post_cat", new String[] { "cat_id", "post_id", "account_id" });
      columnDescriptors.put("post_cat", new ColumnDescriptor[] { new FKColumnDescriptor(ids.get("cat")),
          new FKColumnDescriptor(ids.get("post")), new FKColumnDescriptor(ids.get("account")) });

      // копируем все таблицы БД
      synchronized (to) {
        // A single transaction: if any table fails, all deletes and inserts in the destination
        // roll back together.
        toDB.beginTransaction();
        try {
          for (final String table : tables) {
            final Map<Long, Long> map = ids.get(table);
            // The destination table is emptied first, so its old rows never mix with copied ones.
            toDB.delete(table, null, null);
            final String[] cols = columns.get(table);
            final ColumnDescriptor[] descriptors = columnDescriptors.get(table);
            final Cursor c = fromDB.query(table, cols, null, null, null, null, null);
            try {
              // One ContentValues is reused for every row of the table. Each pass writes the same
              // set of non-_id column keys.
              final ContentValues v = new ContentValues();
              while (c.moveToNext()) {
                for (int i = 0; i < cols.length; i++) {

                  final String col = cols[i];
                  final ColumnDescriptor desc = descriptors[i];
                  // _id is not copied, so the destination assigns fresh row ids. This is why the
                  // old → new map is needed.
                  if (!"_id".equals(col)) {
                    desc.copyToContentValues(i, col, c, v);
                  }

                }
                final long oldId = c.getLong(0);
                // SQLiteDatabase.insert returns the new row id, or -1 on failure. That value is
                // stored as is.
                final long newId = toDB.insert(table, null, v);
                map.put(oldId, newId);
              }
            } finally {
              c.close();
            }
          }
          toDB.setTransactionSuccessful();
        } finally {
          toDB.endTransaction();
        }
      }

      // переходим к переименованию папки контента

      File[] files = PostTools.getSdHome().listFiles();
      final Map<Long, Long> map = ids.get("post");
      if (files != null) {
        for (final File f : files) {
          if (f.isDirectory()) {
            try {
              // Folder names that are not numbers throw NumberFormatException. It is caught and
              // logged, and the folder is left as it is.
              final Long oldId = Long.valueOf(f.getName());
              final Long newId = map.get(oldId);
              if (newId != null) {
                f.renameTo(new File(f.getParentFile(), "new_" + newId));
              }
            } catch (final Exception x) {
              Log.e("ValraZo", "exception while renaming");
            }
          }
        }
      }

      // Second pass drops the 4-character prefix: "new_7" becomes "7".
      files = PostTools.getSdHome().listFiles();
      if (files != null) {
        for (final File f : files) {
          if (f.getName().startsWith("new_")) {
            f.renameTo(new File(f.getParentFile(), f.getName().substring(4)));
          }
        }
      }

      // переименуем внешние файлы постов

      files = from.getPostStorage().listFiles();

      // Ensures the target post folder exists before files are moved into it.
      to.getPostStorage().mkdirs();
      if (files != null) {
        for (final File f : files) {
          final String s = f.getName();
          final Long newPostId = map.get(Long.valueOf(s.substring(0, s.length() - 5)));
          if (newPostId != null) {
            final File newFile = new File(to.getPostStorage(), newPostId + ".html");
            // An existing target file is deleted so the move does not meet a leftover with the
            // same post id.
            if (newFile.exists()) {
              newFile.delete();
            }
            renameFile(f, newFile);
          }
        }
      }

      // переписываем настройки аккаунтов
      final Map<Long, Long> accountMap = ids.get("account");
      final List<SharedPreferences.Editor> editors = new LinkedList();
      for (final Long oldId : accountMap.keySet()) {
        final Long newId = accountMap.get(oldId);
        // Accounts that kept the same id need no copy.
        if (!newId.equals(oldId)) {
          editors.add(AccountPreferencesActivity
              .copyAndDontCommit(AccountPreferencesActivity.getPreferences0(newId, ctx),
              AccountPreferencesActivity.getPreferences0(oldId, ctx)));
        }
      }
      for (final SharedPreferences.Editor e : editors) {
        e.commit();
      }

      // The source is cleared only after the copy, renames and preferences have all succeeded, and
      // outside the destination transaction.
      for (final String table : tables) {
        fromDB.delete(table, null, null);
      }
      success = true;
    } finally {
      // If the copy failed, the setting is written back to the previous location; if it succeeded,
      // it is set to the new one.
      if (!success) {
        ValraZo.getSettings().setSaveDataToSD(!newSaveToSD);
      } else {
        ValraZo.getSettings().setSaveDataToSD(newSaveToSD);
      }
    }

  }

  /**
   * Tries File.renameTo first. If that fails for a plain file, it copies the bytes through streams
   * and deletes the source. It returns true when either way works and false on an IOException.
   */
  public boolean renameFile(final File from, final File to) {
    boolean renamed = from.renameTo(to);
    try {
      if (!renamed && !from.isDirectory()) {
        final FileInputStream in = new FileInputStream(from);
        FileOutputStream out = null;
        try {
          out = new FileOutputStream(to);
          StreamTools.copy(in, out);
          from.delete();
          renamed = true;
        } finally {
          StreamTools.close(in);
          StreamTools.close(out);
        }
      }
    } catch (final IOException e) {
      renamed = false;
    }
    return renamed;
  }

  @Override
  public void onPostExecute(final Context ctx) {
    // Tells listeners that the storage location has changed.
    ctx.sendBroadcast(new Intent("ru.qualatix.myreader.StorageChange"));
  }

}

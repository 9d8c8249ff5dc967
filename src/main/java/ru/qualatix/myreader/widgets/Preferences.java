/*
 * Reads per-widget settings from the default SharedPreferences and collects widget ids for the two
 * providers. Each setting's key is a pattern with the widget id formatted in, and each getter
 * returns a fixed default when its key is absent.
 */
package ru.qualatix.myreader.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import ru.qualatix.myreader.widgets.honeycomb.PostsHoneycombWidget;

public class Preferences {

  /**
   * Each pattern's %d is filled with the widget id, so settings of different widgets never share a
   * key.
   */
  public static final String FEED_ID = "feed-%d";
  public static final String ACCOUNT_ID = "account-%d";
  public static final String LABEL_ID = "label-%d";
  public static final String TYPE_ID = "type-%d";
  public static final String UNREAD_ID = "unread_only-%d";

  /**
   * Formats the key for one widget, for example get(TYPE_ID, 7) gives "type-7".
   */
  public static String get(String aPref, int aAppWidgetId) {
    return String.format(aPref, aAppWidgetId);
  }
  
  /**
   * The account id is stored as a string. A missing key yields the default "account", which fails
   * to parse, so both a missing and a non-numeric value return null.
   */
  public static Long getWidgetAccount(Context context, int aAppWidgetId) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    Long retVal = null;
    try {
      retVal = Long.valueOf(sharedPreferences.getString(get(ACCOUNT_ID, aAppWidgetId), "account"));  
    } catch (NumberFormatException e) {
      retVal = null;
    }
    return retVal;
  }

  public static Long getWidgetParent(Context context, int aAppWidgetId) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // Returns 0 when no feed has been stored for the widget.
    return sharedPreferences.getLong(get(FEED_ID, aAppWidgetId), 0);
  }

  public static boolean getUnreadOnly(Context context, int aAppWidgetId) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // Defaults to true, so a widget without this setting shows unread posts only.
    return sharedPreferences.getBoolean(get(UNREAD_ID, aAppWidgetId), true);
  }

  public static String getType(Context context, int aAppWidgetId) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // Callers uppercase this value before PostListType.valueOf, so stored case does not matter.
    return sharedPreferences.getString(get(TYPE_ID, aAppWidgetId), "feed");
  }

  public static String getLabel(Context context, int aAppWidgetId) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPreferences.getString(get(LABEL_ID, aAppWidgetId), "all");
  }

  /**
   * Copies the PostsWidget ids into a new array by summing lengths, then filling in order. For
   * example, ids [3, 7] give totalCount 2 and the result [3, 7], and no widgets give an empty
   * array.
   */
  public static int[] getAllWidgetIds(Context context) {
    AppWidgetManager awm = AppWidgetManager.getInstance(context);
    List<int[]> result = new ArrayList<int[]>();
    result.add(awm.getAppWidgetIds(new ComponentName(context, PostsWidget.class)));
    
    int totalCount = 0;
    for (int[] ids : result) {
      totalCount += ids.length;
    }
    int[] res = new int[totalCount];
    
    int counter = 0;
    for (int[] ids : result) {
      for (int id : ids) {
        res[counter++] = id;
      }
    }
    
    return res;
  }
  
  /**
   * Same gathering as getAllWidgetIds, but for the PostsHoneycombWidget provider.
   */
  public static int[] getAllHoneycombWidgetIds(Context context) {
    AppWidgetManager awm = AppWidgetManager.getInstance(context);
    List<int[]> result = new ArrayList<int[]>();
    result.add(awm.getAppWidgetIds(new ComponentName(context, PostsHoneycombWidget.class)));
    
    int totalCount = 0;
    for (int[] ids : result) {
      totalCount += ids.length;
    }
    int[] res = new int[totalCount];
    
    int counter = 0;
    for (int[] ids : result) {
      for (int id : ids) {
        res[counter++] = id;
      }
    }
    
    return res;
  }
}

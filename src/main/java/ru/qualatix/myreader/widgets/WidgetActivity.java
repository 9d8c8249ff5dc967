/*
 * Forwards a widget tap to TwoPanesActivity and then finishes, so it leaves no screen of its own.
 * It reads the widget id and position from its intent, with 0 when missing, and loads the widget's
 * account object and list settings from Preferences. ShowType and PostListType are sent as enum
 * names here, while PostsWidget puts the enum values themselves.
 */
package ru.qualatix.myreader.widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.qualatix.common.RegistrationTools;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.newimpl.twopane.TwoPanesActivity;

public class WidgetActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent i = getIntent();
    final int appWidgetId = i.getIntExtra("widgetId", 0);
    final int pos = i.getIntExtra("pos", 0);

    Intent c = new Intent(this, TwoPanesActivity.class);
    c.putExtra("account", ValraZo.getReadDao().getAccount(
            Preferences.getWidgetAccount(this, appWidgetId).longValue())); 
    c.putExtra("showType", ShowType.NORMAL.name());
    c.putExtra("sortDesc", true);
    c.putExtra("parentId", Preferences.getWidgetParent(this, appWidgetId));
    c.putExtra("type",
            PostListType.valueOf(Preferences.getType(this, appWidgetId).toUpperCase()).name());
    c.putExtra("showAll", !Preferences.getUnreadOnly(this, appWidgetId));
    c.putExtra("pos", pos);
    c.putExtra("pro", RegistrationTools.isPro(this));
    startActivity(c);

    finish();
  }

}

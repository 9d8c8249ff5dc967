package ru.qualatix.myreader.widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.qualatix.myreader.feeds.PostActivity;

/**
 * Opens the post a widget row points at: hands the widget's extras (accountId, parentId, type,
 * pos, showAll, showType, sortDesc, as PostFragment.initFromArgs reads them) to PostActivity, then
 * closes itself.
 */
public class WidgetPostActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startActivity(new Intent(this, PostActivity.class).putExtras(getIntent()));
    // Finishing right away keeps this activity out of the back stack.
    finish();
  }

}

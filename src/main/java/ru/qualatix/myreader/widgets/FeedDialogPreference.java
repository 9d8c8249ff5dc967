/*
 * Lets the user pick a widget's source from one account's feed list. onCreate applies the theme,
 * reads the accountId extra and configures the FeedsFragment declared in the layout. The fragment
 * reports clicks through the FeedListListener callbacks. Each callback returns the item's id, its
 * label and a list type name as the activity result, then finishes. The cancel button or back
 * leaves the result at RESULT_CANCELED.
 */
package ru.qualatix.myreader.widgets;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import ru.qualatix.common.RegistrationTools;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.model.adapters.FeedItem;
import ru.qualatix.myreader.newimpl.Theme;
import ru.qualatix.myreader.newimpl.feeds.FeedsFragment;

public class FeedDialogPreference extends FragmentActivity implements
        FeedsFragment.FeedListListener {

    private long accountId;

    public long getAccountId() {
        return accountId;
    }

    @Override
    public void onFeedClick(long id, FeedItem item) {
        // typeId, parentTitle and parentId are the extras that
        // ConfigurationActivity.onActivityResult reads back.
        Intent i = new Intent().putExtra("typeId", PostListType.FEED.name())
                .putExtra("parentTitle", item.label)
                .putExtra("parentId", id);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onCatClick(long id, FeedItem item) {
        Intent i = new Intent().putExtra("typeId", PostListType.CAT.name())
                .putExtra("parentTitle", item.label)
                .putExtra("parentId", id);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onTagClick(long id, FeedItem item) {
        Intent i = new Intent().putExtra("typeId", PostListType.CAT.name())
                .putExtra("parentTitle", item.label)
                .putExtra("parentId", id);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Theme theme = ValraZo.getSettings().getTheme();
        // The theme is set before super.onCreate so it is in place when the views are created.
        setTheme(theme.themeResourceId);
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras containing accountId; ConfigurationActivity puts
        // it there.
        accountId = getIntent().getExtras().getLong("accountId");
        // Default result, so leaving without a click returns no choice.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_widget_conf);
        FeedsFragment fragment = (FeedsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_feeds);
        Bundle extras = new Bundle();
        // These arguments make the fragment show this account's list in normal mode; the account
        // label is passed empty.
        extras.putBoolean("showAll", true);
        extras.putLong("accountId", accountId);
        extras.putString("accountLabel", "");
        extras.putString("showType", ShowType.NORMAL.name());
        boolean pro = RegistrationTools.isPro(this);
        extras.putBoolean("pro", pro);
        fragment.initFromArgs(extras);
        Button cancel = (Button)findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}

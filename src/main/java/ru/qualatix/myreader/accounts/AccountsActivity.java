/*
 * Lists the stored accounts and lets the user pick the selected account, delete one after
 * confirmation, open per-account preferences or add a new account. openCursor supplies the rows,
 * bindView fills each one, and onLoadFinished updates the count label and the add button. Without
 * the "pro" intent extra, only the first row is enabled and adding is blocked once one account
 * exists. The list reloads through refresh after an AccountAdd broadcast, a confirmed delete, a
 * successful add result or any return from preferences.
 */
package ru.qualatix.myreader.accounts;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ru.qualatix.common.ListCursorActivity;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.errors.UncaughtExceptionHandler;
import ru.qualatix.myreader.model.AccountPreferences;
import ru.qualatix.myreader.newimpl.Theme;
import ru.qualatix.myreader.preferences.AccountPreferencesActivity;

public class AccountsActivity extends ListCursorActivity {

   /**
    * onActivityResult refreshes for this request code only when the result is RESULT_OK.
    */
   public static final int ADD_ACCOUNT_CODE = 1;
   /**
    * Request code used when opening account preferences; any return with it triggers a refresh,
    * whatever the resultCode.
    */
   public static final int SETTINGS_CODE = 2;

   private Button addBtn;
   public TextView accountNumber;

   /**
    * Read once from the "pro" extra, default false. It decides which rows are enabled, whether the
    * manage icon shows and whether the add button stays usable.
    */
   private boolean pro;
   private BroadcastReceiver broadcastReceiver;

   protected void onCreate(Bundle savedInstanceState) {
      Theme currentTheme = ValraZo.getSettings().getTheme();
      setTheme(currentTheme.themeResourceId);
      UncaughtExceptionHandler.checkException(this);

      // Reloads the list whenever a "ru.qualatix.myreader.AccountAdd" broadcast arrives, so accounts
      // added or renewed on other screens show up. It is unregistered in onDestroy.
      broadcastReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            AccountsActivity.this.refresh();
         }
      };
      registerReceiver(broadcastReceiver, new IntentFilter("ru.qualatix.myreader.AccountAdd"));

      super.onCreate(savedInstanceState);

      // Android requires window features to be requested before setContentView.
      requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
      pro = getIntent().getBooleanExtra("pro", false);

      setContentView(R.layout.accounts_list);
      accountNumber = (TextView) this.findViewById(R.id.account_number);
      registerForContextMenu(this.getListView());
      this.getListView().setOnCreateContextMenuListener(this);

      addBtn = (Button) findViewById(R.id.account_create);
      addBtn.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // On ECLAIR_0_1 and later the user picks from the device's Google accounts; older
            // platforms go straight to the manual login editor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_0_1) {
               startActivity(new Intent(AccountsActivity.this, SystemAccountsActivity.class));
            } else {
               startActivity(new Intent(AccountsActivity.this, ClassicAccountEditor.class));
            }
         }
      });

   }
   /**
    * The id passed in is the row's _id, so the chosen account becomes the selected one before
    * RESULT_OK is returned to the caller.
    */
   protected void onListItemClick(ListView l, View v, int position, long id) {
      setResult(RESULT_OK);
      ValraZo.getSettings().setSelectedAccountId(id);
      finish();
   }
   public void onCreateContextMenu(ContextMenu menu, View v,
                                   ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.accounts_context_menu, menu);
   }

   /**
    * Only delete_account is handled here; other items fall through to the superclass. info.id is
    * the _id of the long-pressed row and is captured final for the dialog callback. The account is
    * deleted only on Yes.
    */
   public boolean onContextItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.delete_account:
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                  .getMenuInfo();
            new AlertDialog.Builder(this).setIcon(
               android.R.drawable.ic_dialog_alert).setTitle(
               R.string.delete_account).setMessage(
               R.string.really_delete_account).setPositiveButton(
               R.string.yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog,
                                      int which) {
                     ValraZo.getWriteDao()
                           .deleteAccount(info.id);
                     AccountsActivity.this.refresh();
                  }

               }).setNegativeButton(R.string.no, null).show();

            return true;
      }
      return super.onContextItemSelected(item);
   }

   @Override
   protected void onLoadFinished(Cursor cursor) {
      // Example: without pro and with one account, 1 >= 1 disables the add button. With zero
      // accounts, or with pro, it stays enabled.
      int accounts = cursor.getCount();
      accountNumber.setText(getString(R.string.accounts) + ": " + accounts);

      if (accounts >= 1 && !pro) {
         addBtn.setEnabled(false);
      } else {
         addBtn.setEnabled(true);
      }
   }

   protected void onDestroy() {
      super.onDestroy();
      this.unregisterReceiver(broadcastReceiver);
   }

   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if ((requestCode == ADD_ACCOUNT_CODE && resultCode == RESULT_OK) ||
          requestCode == SETTINGS_CODE) {
         refresh();
      }
   }

   @Override
   public boolean isEnabled(int position) {
      // Without pro only position 0 is enabled, so position 2 returns false; with pro every
      // position returns true.
      return (pro || position == 0);
   }

   @Override
   public void bindView(final View v, final Context context, Cursor cursor) {
      int pos = cursor.getPosition();
      boolean enabled = isEnabled(pos);

      v.setBackgroundColor(enabled ? Color.TRANSPARENT : Color.DKGRAY);

      ImageView iv = (ImageView) v.findViewById(R.id.manageBtn);

      // Column indexes come from the adapter, so the cursor must expose _id and label columns.
      final long accountId = cursor.getLong(getAdapter().getColumnIndex("_id"));
      final String accountLabel = cursor.getString(getAdapter().getColumnIndex("label"));

      // Without pro the icon is hidden just below, and with pro every row is enabled, so the
      // listener matters only in the pro case.
      if (enabled) {
         iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               Intent intent = new Intent(AccountsActivity.this, AccountPreferencesActivity.class);
               intent.putExtra("accountId", accountId);
               intent.putExtra("accountName", accountLabel);
               AccountsActivity.this.startActivityForResult(intent, SETTINGS_CODE);
            }
         });
      }

      if (!pro) {
         iv.setVisibility(View.GONE);
      }

      // Preferences are read again for each row every time it is bound.
      AccountPreferences ap = AccountPreferencesActivity.getPreferences(accountId, this);

      TextView tv = (TextView) v.findViewById(R.id.mainText);
      TextView tv2 = (TextView) v.findViewById(R.id.secondaryText);

      tv.setText(accountLabel);

      String s = (ap.autoSync) ? getString(R.string.enabled) : getString(R.string.disabled);
      tv2.setText(getString(R.string.auto_sync2) + ": " + s);
   }

   /**
    * The base class loads this cursor. Its rows feed bindView and its count feeds onLoadFinished.
    */
   protected Cursor openCursor() {
      return ValraZo.getReadDao().fetchAllAccounts0();
   }

   @Override
   protected int getRowLayout() {
      return R.layout.account_row;
   }
}

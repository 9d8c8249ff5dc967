/*
 * Shows a login and password form and runs AuthTask under a progress dialog when OK is pressed.
 * Opened with an accountId extra, it renews that account: the login is prefilled and locked, the
 * token-expired notice stays visible, and that account's sync-error notification is cancelled.
 * Without the extra the notice is hidden and accountId stays 0. The activity closes with RESULT_OK
 * once an AccountAdd broadcast arrives, which AuthTask sends after saving.
 */
package ru.qualatix.myreader.accounts;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.progress.ProgressDialog;
import ru.qualatix.myreader.system.SyncService;

public class ClassicAccountEditor extends Activity {

  private EditText login;
  private EditText password;

  private BroadcastReceiver receiver;

  /**
   * 0 unless an accountId extra is given; AuthTask passes this value into the account it saves.
   */
  private long accountId = 0L;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.account_editor);

    login = (EditText) findViewById(R.id.login);
    password = (EditText) findViewById(R.id.password);

    Button btnOk = (Button) findViewById(R.id.ok);
    btnOk.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        authAndSave();
      }
    });
    Button btnCancel = (Button) findViewById(R.id.cancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        finish();
      }
    });

    View tokenExpired = findViewById(R.id.token_expired);

    Bundle extras = getIntent().getExtras();
    if (extras != null && extras.containsKey("accountId")) {
      accountId = extras.getLong("accountId");
      login.setText(extras.getString("accountName"));
      login.setEnabled(false);

      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      nm.cancel(SyncService.getSyncErrorNotificationId(accountId));
    } else {
      tokenExpired.setVisibility(View.GONE);
    }

    // Closing is driven by the broadcast, not by AuthTask itself. Any AccountAdd broadcast
    // received while this screen is open counts as success.
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        ClassicAccountEditor.this.setResult(RESULT_OK);
        ClassicAccountEditor.this.finish();
      }
    };
    registerReceiver(receiver, new IntentFilter("ru.qualatix.myreader.AccountAdd"));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Matches the registerReceiver call in onCreate; the receiver exists only while the activity
    // does.
    unregisterReceiver(receiver);
  }

  private void authAndSave() {
    ProgressDialog.showProgressDialog(this, new AuthTask(accountId, login.getText().toString(), password.getText().toString()));
  }

}

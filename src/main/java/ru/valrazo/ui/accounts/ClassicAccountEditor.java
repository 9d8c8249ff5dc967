/*
 * Form for entering reader credentials, either for a new account or to renew the token of an
 * existing one. OK starts an AuthTask under a progress dialog. The screen saves nothing itself; it
 * waits for the account-add broadcast that the task sends on success. It then reports RESULT_OK,
 * announces a token change and closes. The receiver is registered in onCreate and removed in
 * onDestroy.
 */
package ru.valrazo.ui.accounts;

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

import ru.seldalin.progress.ProgressDialog;
import ru.qualatix.myreader.R;
import ru.valrazo.Intents;
import ru.valrazo.sync.newtasks.NewSyncTask;

public final class ClassicAccountEditor extends Activity {
    /**
     * Stays 0 for a new account, which makes AuthTask insert rather than update.
     */
    private long accountId = 0;
    private EditText login;
    private EditText password;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_editor);

        login = (EditText) findViewById(R.id.login);
        password = (EditText) findViewById(R.id.password);
        Button btnOk = (Button) findViewById(R.id.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authAndSave();
            }
        });
        Button btnCancel = (Button) findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View tokenExpired = findViewById(R.id.token_expired);
        Bundle extras = getIntent().getExtras();
        // An accountId extra means re-authentication: the login is locked and that account's
        // sync-error notification is cleared.
        if (extras != null && extras.containsKey("accountId")) {
            accountId = extras.getLong("accountId");
            login.setText(extras.getString("accountName"));
            login.setEnabled(false);
            final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NewSyncTask.getSyncErrorNotificationId(accountId));
        } else {
            // The token-expired notice applies only to an existing account, so it is hidden for
            // new ones.
            tokenExpired.setVisibility(View.GONE);
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any matching broadcast closes the screen, not only one caused by this screen's
                // own task.
                setResult(RESULT_OK);
                sendBroadcast(Intents.tokenChangeIntent);
                finish();
            }
        };
        registerReceiver(receiver, new IntentFilter("ru.qualatix.myreader.prefix.AccountAdd"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private void authAndSave() {
        // Both fields are read as plain strings and handed to the task, which keeps them until it
        // runs.
        ProgressDialog.showProgressDialog(this, new AuthTask(accountId, login.getText().toString(), password.getText()
                .toString()));
    }
}

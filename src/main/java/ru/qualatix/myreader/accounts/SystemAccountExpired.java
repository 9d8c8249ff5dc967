/*
 * Renews the token of an account that was added from the device's Google accounts. On OK it finds
 * the system account whose name equals the stored label, invalidates the old token and requests a
 * fresh "reader" token, waiting for it in a background AsTask. The new token is saved with the old
 * lastUpdated and source 1, an AccountAdd broadcast is sent and the screen closes. If no system
 * account matches, it hands the same id and label to ClassicAccountEditor. onDestroy cancels a
 * pending task.
 */
package ru.qualatix.myreader.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;

public class SystemAccountExpired extends Activity {

   /**
    * Null until OK finds a matching account; kept so onDestroy can cancel the request.
    */
   private AsTask<Void, Void, String> task;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.sys_token_expired);

      Button ok = (Button) findViewById(R.id.ok);
      ok.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            final long accountId = getIntent().getExtras().getLong("accountId");
            final String label = getIntent().getExtras().getString("accountName");

            AccountManager accountManager = AccountManager.get(SystemAccountExpired.this);
            Account[] accounts = accountManager.getAccountsByType("com.google");

            boolean found = false;

            // Only the first account whose name equals the label is used; break ends the loop once
            // its task has started.
            for (Account acc : accounts) {
               if (!label.equals(acc.name))
                  continue;

               final ru.qualatix.myreader.model.Account account = ValraZo.getReadDao().getAccount(accountId);

               // Removing the stored token from the AccountManager cache makes getAuthToken fetch
               // a new one instead of handing back the expired token.
               accountManager.invalidateAuthToken("com.google", account.auth);

               // Passing this activity lets the AccountManager show its own prompt if needed.
               // getResult blocks until that finishes, which is why it is read in the background.
               final AccountManagerFuture<Bundle> token = accountManager.getAuthToken(acc, "reader", null,
                  SystemAccountExpired.this, null, null);

               task = new AsTask<Void, Void, String>(TaskExecutor.DEFAULT_EXECUTOR, Process.THREAD_PRIORITY_FOREGROUND) {

                  @Override
                  protected String doInBackground(Void... voids) {
                     Bundle tkn;
                     try {
                        // Failures are rethrown unchecked here, whereas SystemAccountsActivity
                        // turns them into null.
                        tkn = token.getResult();
                     } catch (Exception e) {
                        throw new RuntimeException(e);
                     }

                     return tkn.getString(AccountManager.KEY_AUTHTOKEN);
                  }

                  @Override
                  protected String getLabel() {
                     return "SystemAccountExpired#getToken";
                  }

                  @Override
                  protected void onPostExecute(String s) {
                     super.onPostExecute(s);
                     // Keeps the id, label and lastUpdated and sets source 1, so a later expiry is
                     // routed here again by AccountExpiredActivity.
                     ValraZo.getWriteDao().insertOrUpdateAccount(new ru.qualatix.myreader.model.Account(
                        accountId, s, label, account.lastUpdated, 1
                     ) , false);
                     SystemAccountExpired.this.sendBroadcast(Intents.accountAddIntent);
                     SystemAccountExpired.this.finish();
                  }
               };

               task.execute();

               found = true;
               break;
            }

            // No device account carries this label, so the same account falls back to manual
            // login.
            if(!found){
               Intent intent = new Intent(SystemAccountExpired.this, ClassicAccountEditor.class);
               intent.putExtra("accountId", accountId);
               intent.putExtra("accountName", label);
               SystemAccountExpired.this.startActivity(intent);

               Toast.makeText(SystemAccountExpired.this, R.string.MyReader, Toast.LENGTH_LONG).show();
               SystemAccountExpired.this.finish();
            }
         }
      });

      Button cancel = (Button) findViewById(R.id.cancel);
      cancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            SystemAccountExpired.this.finish();
         }
      });
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Only an unfinished token request is cancelled when the screen is destroyed.
      if (task != null && task.getStatus() != AsTask.Status.FINISHED){
         task.cancel(true);
      }
   }
}

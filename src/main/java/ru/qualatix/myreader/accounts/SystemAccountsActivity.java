/*
 * Lists the device's Google accounts by name and adds the one the user taps as a reader account. A
 * tap requests a "reader" auth token through the AccountManager and waits for it in a background
 * AsTask. On success it stores a new account with id 0, the account name as label and source 1,
 * broadcasts AccountAdd and closes. A failed request shows an error toast and leaves the list
 * open. The custom button switches to ClassicAccountEditor for manual login.
 */
package ru.qualatix.myreader.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;

public class SystemAccountsActivity extends ListActivity{

   private AsTask<Void, Void, String> task;
   private AccountManager accountManager;
   /**
    * onListItemClick indexes this array with the list position, so it must stay in the same order
    * as the adapter's names.
    */
   private Account[] accounts;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
      setContentView(R.layout.system_accounts);

      accountManager = AccountManager.get(this);

      accounts = accountManager.getAccountsByType("com.google");

      // Names are copied in order, so list position i always shows accounts[i].name.
      String[] accts = new String[accounts.length];
      for(int i = 0; i < accounts.length; i++){
         accts[i] = accounts[i].name;
      }

      setListAdapter(new ArrayAdapter<String>(this, R.layout.system_account_row, R.id.txt, accts));

      Button custom = (Button) findViewById(R.id.btn_custom);
      custom.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            startActivity(new Intent(SystemAccountsActivity.this, ClassicAccountEditor.class));
            finish();
         }
      });
   }

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);

      final Account acc = accounts[position];

      final AccountManagerFuture<Bundle> authToken = accountManager.getAuthToken(acc, "reader", null,
         this, null, null);

      // Each tap replaces the field with a new task; onDestroy cancels only the latest one.
      task = new AsTask<Void, Void, String>(TaskExecutor.DEFAULT_EXECUTOR, Process.THREAD_PRIORITY_FOREGROUND) {

         @Override
         protected String doInBackground(Void... voids) {
            Bundle tkn;
            try {
               tkn = authToken.getResult();
            } catch (Exception e) {
               // Any failure becomes null, which onPostExecute reports with the account_error
               // toast.
               return null;
            }
            return tkn.getString(AccountManager.KEY_AUTHTOKEN);
         }

         @Override
         protected String getLabel() {
            return "SystemAccountsActivity#getToken";
         }

         @Override
         protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(s == null){
               Toast.makeText(SystemAccountsActivity.this, R.string.account_error, Toast.LENGTH_LONG).show();
            }else{
               // Id 0 and lastUpdated 0 describe a new account, as in ClassicAccountEditor. Source
               // 1 makes a later expiry route to SystemAccountExpired.
               ValraZo.getWriteDao().insertOrUpdateAccount(new ru.qualatix.myreader.model.Account(
                  0, s, acc.name, 0, 1)
               , false);

               SystemAccountsActivity.this.sendBroadcast(Intents.accountAddIntent);
               SystemAccountsActivity.this.finish();
            }
         }
      };

      task.execute();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if(task != null && task.getStatus() != AsTask.Status.FINISHED){
         task.cancel(true);
      }
   }
}

/*
 * Routes an account whose token has expired to the screen that can renew it. It reads the account
 * id from the launching intent and loads the stored account. Source 0 opens the login-and-password
 * editor and source 1 the system-account renewal screen, each given the id and label. Any other
 * source value starts nothing and does not finish.
 */
package ru.qualatix.myreader.accounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.model.Account;

/**
 * Open correct activity when account expired
 */
public class AccountExpiredActivity extends Activity{

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The extras must be present. If the accountId key is missing, getLong yields 0.
      long accountId = getIntent().getExtras().getLong("accountId");
      Account account = ValraZo.getReadDao().getAccount(accountId);

      if(account.source == 0){
         Intent intent = new Intent(this, ClassicAccountEditor.class);
         intent.putExtra("accountId", accountId);
         intent.putExtra("accountName", account.label);
         startActivity(intent);
         // Finishing drops this routing screen, so going back from the opened editor skips it.
         finish();
      }
      else if(account.source == 1){
         Intent intent = new Intent(this, SystemAccountExpired.class);
         intent.putExtra("accountId", accountId);
         intent.putExtra("accountName", account.label);
         startActivity(intent);
         finish();
      }

   }
}

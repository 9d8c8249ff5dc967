/*
 * Authenticates a login and password with the reader service and saves the resulting account. run
 * performs the request and stores an AuthResult in the result field. onPostExecute reads that
 * field, so it must come after run. On success the account is saved and an AccountAdd broadcast is
 * sent. Otherwise a toast shows the exception or error, and a CaptchaRequired error also opens the
 * captcha unlock page in the browser.
 */
package ru.qualatix.myreader.accounts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

import ru.qualatix.greader.GoogleReader;
import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.progress.ProgressDialogTask;

public class AuthTask extends ProgressDialogTask {
   private final long accountId;
   private final String login;
   private final String password;

   /**
    * volatile so the value written in run is visible in onPostExecute even when the two run on
    * different threads.
    */
   private volatile AuthResult result;

   public AuthTask(long accountId, String login, String password) {
      this.accountId = accountId;
      this.login = login;
      this.password = password;
   }

   @Override
   public void run(Context ctx) {
      GoogleReader reader = new GoogleReader(ValraZo.getSettings().getProtocol());

      Map<String, String> map;

      try {
         map = reader.authentificate(login, password);

         // A response without SID is a failure. A known Error code is replaced by its localized
         // message. Any other value, such as CaptchaRequired, passes through unchanged for
         // onPostExecute to recognise, and a missing Error leaves error null.
         if (!map.containsKey("SID")) {
            Log.e("ValraZo", "Can't auth: " + map);
            String error = map.get("Error");

            if ("BadAuthentication".equals(error)) {
               error = ctx.getString(R.string.BadAuthentication);
            } else if ("NotVerified".equals(error)) {
               error = ctx.getString(R.string.NotVerified);
            } else if ("TermsNotAgreed".equals(error)) {
               error = ctx.getString(R.string.TermsNotAgreed);
            } else if ("Unknown".equals(error)) {
               error = ctx.getString(R.string.Unknown);
            } else if ("AccountDeleted".equals(error)) {
               error = ctx.getString(R.string.AccountDeleted);
            } else if ("AccountDisabled".equals(error)) {
               error = ctx.getString(R.string.AccountDisabled);
            } else if ("ServiceDisabled".equals(error)) {
               error = ctx.getString(R.string.ServiceDisabled);
            } else if ("ServiceUnavailable".equals(error)) {
               error = ctx.getString(R.string.ServiceUnavailable);
            }

            result = new AuthResult(null, null, error);
            return;
         }
      } catch (IOException e) {
         result = new AuthResult(null, e, "Unknown error: " + e.toString());
         return;
      }

      // The Auth value becomes the stored token. lastUpdated 0 and source 0 mark a manual-login
      // account, which AccountExpiredActivity later routes back to ClassicAccountEditor.
      result = new AuthResult(new Account(accountId, map.get("Auth"), login, 0L, 0), null, null);
   }

   @Override
   public void onPostExecute(Context ctx) {
      // Checks run in order: account, exception, error. When all three are null, because the
      // failed response had no Error key, only the generic cant_auth toast appears.
      if (result.account != null) {
         ValraZo.getWriteDao().insertOrUpdateAccount(result.account, true);
         // Listening screens react to this broadcast: the editor that started the task closes and
         // the accounts list refreshes.
         ctx.sendBroadcast(Intents.accountAddIntent);
      } else if (result.exc != null) {
         String s = ctx.getString(R.string.exception_occured);
         Toast.makeText(ctx, s + result.exc, Toast.LENGTH_LONG).show();
      } else if (result.error != null) {
         if(result.error.equals("CaptchaRequired")){
            Toast.makeText(ctx, R.string.captcha_required, Toast.LENGTH_LONG).show();
            Intent browserIntent = new Intent("android.intent.action.VIEW",
                    Uri.parse("https://www.google.com/accounts/DisplayUnlockCaptcha"));
            ctx.startActivity(browserIntent);
         }else{
            Toast.makeText(ctx, ctx.getString(R.string.cant_auth) + ". " + result.error, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(ctx, R.string.cant_auth, Toast.LENGTH_LONG).show();
      }
   }
}

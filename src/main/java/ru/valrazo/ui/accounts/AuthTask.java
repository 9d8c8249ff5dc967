/*
 * Signs in with a login and password in a background step, then applies the outcome in the UI
 * step. run calls the reader client and turns its reply map into an AuthResult. onPostExecute then
 * either saves the token and broadcasts an account-add event, or shows the failure. run must
 * finish first, since onPostExecute dereferences result directly.
 */
package ru.valrazo.ui.accounts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import ru.seldalin.progress.ProgressDialogTask;
import ru.qualatix.greader.GoogleReader;
import ru.qualatix.myreader.R;
import ru.valrazo.Intents;
import ru.valrazo.ValraZo;
import ru.valrazo.model.Account;
import ru.logs.Logs;

public final class AuthTask extends ProgressDialogTask implements Serializable {
    /**
     * Zero means a new account; any other value names an existing account whose token is replaced.
     */
    private final long accountId;
    private final String login;
    private final String password;

    /**
     * volatile, so the value written in run is visible to whichever thread later calls
     * onPostExecute.
     */
    private volatile AuthResult result;

    public AuthTask(long accountId, String login, String password) {
        this.accountId = accountId;
        this.login = login;
        this.password = password;
    }

    @Override
    public void run(Activity ctx) {
        GoogleReader reader = new GoogleReader(ValraZo.getSettings().protocol);
        Map<String, String> map;
        try {
            map = reader.authentificate(login, password);
        } catch (IOException e) {
            // The exception is kept for the toast; this error text is not shown because
            // onPostExecute checks exc first.
            result = new AuthResult(null, e, "Unknown error: " + e.toString());
            return;
        }
        // A reply without SID counts as a failed sign-in, whatever else it contains.
        if (!map.containsKey("SID")) {
            Logs.d(null, "Can't auth: " + map);
            String error = map.get("Error");
            // Known codes become localized messages. Any other code, including CaptchaRequired,
            // stays as the raw code, and a missing Error key leaves null.
            if ("BadAuthentication".equals(error))
                error = ctx.getString(R.string.BadAuthentication);
            else if ("NotVerified".equals(error))
                error = ctx.getString(R.string.NotVerified);
            else if ("TermsNotAgreed".equals(error))
                error = ctx.getString(R.string.TermsNotAgreed);
            else if ("Unknown".equals(error))
                error = ctx.getString(R.string.Unknown);
            else if ("AccountDeleted".equals(error))
                error = ctx.getString(R.string.AccountDeleted);
            else if ("AccountDisabled".equals(error))
                error = ctx.getString(R.string.AccountDisabled);
            else if ("ServiceDisabled".equals(error))
                error = ctx.getString(R.string.ServiceDisabled);
            else if ("ServiceUnavailable".equals(error))
                error = ctx.getString(R.string.ServiceUnavailable);
            result = new AuthResult(null, null, error);
            return;
        }
        // On success the Auth value becomes the stored token and the login doubles as the label;
        // the last argument is 0.
        result = new AuthResult(new Account(accountId, map.get("Auth"), login, 0), null, null);
    }

    @Override
    public void onPostExecute(Activity ctx) {
        if (result.account != null) {
            // Id 0 inserts a new account labeled with the login; any other id updates only that
            // account's token.
            if (result.account.id == 0) {
                ValraZo.getWriteDao().insertAccount(result.account.label, result.account.auth, true);
            } else {
                ValraZo.getWriteDao().updateAccountAuth(result.account.id, result.account.auth);
            }
            // A listening editor screen uses this broadcast to close itself.
            ctx.sendBroadcast(Intents.accountAddIntent);
        } else if (result.exc != null) {
            String s = ctx.getString(R.string.exception_occured);
            Toast.makeText(ctx, s + result.exc, Toast.LENGTH_LONG).show();
        } else if (result.error != null) {
            // CaptchaRequired passes through run unmapped, so it is matched here and the user is
            // sent to a browser page to unlock sign-in.
            if (result.error.equals("CaptchaRequired")) {
                // открываем вкладку с капчей
                Toast.makeText(ctx, R.string.captcha_required, Toast.LENGTH_LONG).show();
                Intent browserIntent = new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("https://www.google.com/accounts/DisplayUnlockCaptcha"));
                ctx.startActivity(browserIntent);
            } else
                Toast.makeText(ctx, ctx.getString(R.string.cant_auth) + ". " + result.error, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(ctx, R.string.cant_auth, Toast.LENGTH_LONG).show();
    }
}

package ru.qualatix.myreader.feeds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import ru.qualatix.common.RegistrationTools;
import ru.qualatix.common.UiUtils;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.accounts.AccountsActivity;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.newimpl.twopane.TwoPanesActivity;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;

/**
 * Launcher. It finds the selected account and the licence, starts TwoPanesActivity on a Honeycomb
 * tablet or OldFeedsActivity elsewhere with the extras "account" and "pro", and finishes. With no
 * selected account the account list is shown first; if there is still none on return, it just
 * finishes.
 */
public class FeedsActivity extends Activity {

	private static final int GET_ACCOUNT_REQUEST_CODE = 1;

	private boolean pro;

	/**
	 * True while the account list is open, so a re-created instance waits for its result instead
	 * of opening it again.
	 */
	private boolean choosing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pro = RegistrationTools.isPro(this);
		if (savedInstanceState != null) {
			choosing = savedInstanceState.getBoolean("choosing");
		}
		if (!choosing) {
			loadAccount(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("choosing", choosing);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked: AccountsActivity stores the choice itself, so the
		// selected account is read again whatever happened there.
		if (requestCode == GET_ACCOUNT_REQUEST_CODE) {
			choosing = false;
			loadAccount(false);
		}
	}

	/**
	 * Reads the selected account off the UI thread. With none, askIfNone opens the account list,
	 * otherwise this screen finishes.
	 */
	private void loadAccount(final boolean askIfNone) {
		new AsTask<Void, Void, Account>(TaskExecutor.DEFAULT_EXECUTOR, Process.THREAD_PRIORITY_FOREGROUND) {
			@Override
			protected String getLabel() {
				return "FeedsActivity/LoadAccount";
			}

			@Override
			protected Account doInBackground(Void... arg0) {
				return ValraZo.getSettings().getSelectedAccount();
			}

			@Override
			protected void onPostExecute(Account account) {
				super.onPostExecute(account);
				if (account != null) {
					startMain(account);
				} else if (askIfNone) {
					choosing = true;
					Intent intent = new Intent(FeedsActivity.this, AccountsActivity.class);
					intent.putExtra("pro", pro);
					startActivityForResult(intent, GET_ACCOUNT_REQUEST_CODE);
				} else {
					finish();
				}
			}
		}.execute();
	}

	private void startMain(Account account) {
		Intent intent = new Intent(this, UiUtils.isHoneycombTablet(this) ? TwoPanesActivity.class
				: OldFeedsActivity.class);
		intent.putExtra("account", account);
		intent.putExtra("pro", pro);
		// An already running main screen is reused; MainActivity.onNewIntent switches it to this
		// account if needed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}

/*
 * Shows a prompt after a failed sync: Retry starts the sync again for the account in the
 * "accountId" extra and closes the prompt, while Cancel only closes it.
 */
package ru.qualatix.myreader.errors;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.system.SyncService;

/**
 * Tells that the sync of account "accountId" failed on the network, and offers to run it again.
 */
public class RetryDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.retry_title);
		setContentView(R.layout.retry_dialog);

		// With no extra this is 0, which is passed on unchanged.
		final long accountId = getIntent().getLongExtra("accountId", 0);

		findViewById(R.id.retry_sync).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SyncService.startSync(accountId, RetryDialog.this);
				// Closes the prompt without waiting for the sync.
				finish();
			}
		});
		findViewById(R.id.retry_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

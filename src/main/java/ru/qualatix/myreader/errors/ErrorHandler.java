/*
 * Activity that shows a stored crash trace and lets the user send it by email. On creation it
 * cancels the sync-error notification for the account in the extras and hands network errors to
 * RetryDialog. It also shows the trace and offers the heap dump as an attachment only when a dump
 * file exists and the trace mentions OutOfMemoryError. The send button builds an ACTION_SEND
 * intent with device details and the trace, opens an app chooser and then closes the screen.
 */
package ru.qualatix.myreader.errors;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import ru.qualatix.common.PostTools;
import ru.qualatix.common.RegistrationTools;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.about.AboutActivity;
import ru.qualatix.myreader.system.SyncService;

public class ErrorHandler extends Activity {

	private CheckBox cb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_handler);

		Intent intent = getIntent();
		final Bundle b = intent.getExtras();

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// getLong falls back to 0 when no accountId was put, as when
		// UncaughtExceptionHandler.checkException starts this screen with only a stacktrace extra.
		nm.cancel(SyncService.getSyncErrorNotificationId(b.getLong("accountId", 0)));


		if (b.containsKey("networkError")) {

			Intent i = new Intent(this, RetryDialog.class);
			i.putExtra("accountId", b.getLong("accountId"));
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			// finish() only marks the activity to close, so the rest of onCreate still runs after
			// the retry dialog is started.
			finish();
		}

		final String stacktrace = b.getString("stacktrace");
		((TextView) findViewById(R.id.stacktrace)).setText(stacktrace);

		Button cancelBtn = (Button) findViewById(R.id.cancelError);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		File dump = new File(PostTools.getSdHome(), "dump.hprof");

		cb = (CheckBox) findViewById(R.id.send_logs);
		final TextView dumpSize = (TextView) findViewById(R.id.dump_size);
		// The size is shown by integer division, so a 2,500,999-byte dump reads "2500 kBytes".
		// Hiding the checkbox here is what the send handler later tests through its visibility.
		if (dump.exists() && stacktrace.contains("OutOfMemoryError")) {
			dumpSize.setText("WARNING! " + dump.length() / 1000 + " kBytes");
		} else {
			dumpSize.setVisibility(View.GONE);
			cb.setVisibility(View.GONE);
		}


		Button sendBtn = (Button) findViewById(R.id.sendError);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_SEND);

				// The subject carries the version name plus "pro" or "lite". The body puts the SDK
				// level, device and model before the trace. "message/rfc822" is the mail-message
				// MIME type used to steer the chooser toward email apps.
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash-reports@reader.example"})
						.putExtra(Intent.EXTRA_SUBJECT, "ValraZo crash. v. " + AboutActivity.getVersionName(ErrorHandler.this) +
								(RegistrationTools.isPro(ErrorHandler.this) ? " pro" : " lite"))
						.putExtra(Intent.EXTRA_TEXT, "Build.VERSION.SDK = " + Build.VERSION.SDK + "\nBuild.DEVICE & MODEL = " + Build.DEVICE + " " + Build.MODEL + "\n" + stacktrace).setType("message/rfc822");


				File dump = new File(PostTools.getSdHome(), "dump.hprof");

				// attach the heap dump only when the user opted in and it is still there
				if (cb.getVisibility() != View.GONE && cb.isChecked() && dump.exists()) {
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + dump.getAbsolutePath()));
				}

				try {
					startActivity(Intent.createChooser(intent, getString(R.string.title_select_email_app)));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(ErrorHandler.this, R.string.no_mail_app, Toast.LENGTH_LONG).show();
				}
				finish();
			}
		});


	}


}

/*
 * Runs the app's uncaught-exception handler, held in TestData.appCrashHandler, then checks what
 * the next screen to open does with the crash. That screen starts ErrorHandler, which shows the
 * stack trace. Sending the trace opens a mail chooser and closes the screen; cancelling closes it
 * without starting anything. A later launch of a screen no longer opens the report. crash()
 * replaces the process exit that the handler ends with by a SecurityException, so the test can go
 * on running.
 */
package ru.qualatix.myreader.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.accounts.AccountsActivity;

/** An uncaught exception is kept and offered for mailing on the next screen. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Before
    public void setUp() throws Exception {
        TestData.reset();
    }

    /** Runs the app's crash handler, stopping the process exit it ends with. */
    @SuppressWarnings("removal")
    private static void crash(Throwable error) {
        // Every permission check is let through, so that only exit is blocked. The default checks
        // could otherwise refuse things the handler or the test needs.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The message carries the exit status, so the catch below can check that the
                // status was 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            TestData.appCrashHandler.uncaughtException(Thread.currentThread(), error);
            // Reached only if the handler returns without trying to exit.
            fail("the handler returned without ending the process");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removed in finally, so later tests run without the manager even when an assertion
            // fails.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void crashIsShownOnNextScreenAndMailedOrClosed() throws Exception {
        crash(new IllegalStateException("boom"));

        // Any screen will do: on creation it finds the stored crash and starts ErrorHandler with
        // it.
        AccountsActivity next = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        Intent report = shadowOf(next).getNextStartedActivity();
        assertEquals(ErrorHandler.class.getName(), report.getComponent().getClassName());
        ErrorHandler screen = Robolectric.buildActivity(ErrorHandler.class, report).setup().get();
        String shown = ((TextView) screen.findViewById(R.id.stacktrace)).getText().toString();
        assertTrue(shown, shown.startsWith("java.lang.IllegalStateException: boom"));
        assertEquals(View.GONE, screen.findViewById(R.id.send_logs).getVisibility());

        // Sending wraps an ACTION_SEND mail in a chooser. Its body ends with the trace exactly as
        // shown, and the screen finishes.
        screen.findViewById(R.id.sendError).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("crash-reports@reader.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("ValraZo crash. v. 1.0 lite", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(shown));
        assertTrue(screen.isFinishing());

        // The same report intent is used again to show that cancelling finishes the screen and
        // starts nothing.
        ErrorHandler again = Robolectric.buildActivity(ErrorHandler.class, report).setup().get();
        again.findViewById(R.id.cancelError).performClick();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());

        // The trace is shown once.
        assertNull(shadowOf(Robolectric.buildActivity(AccountsActivity.class).setup().get()).getNextStartedActivity());
    }
}

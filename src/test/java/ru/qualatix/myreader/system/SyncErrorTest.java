/*
 * Robolectric tests of what the user sees after a failed sync: an expired authorization leads to a
 * new login, and an unreachable server leads to a retry. Each case is run twice. First the feed
 * list is in front and its sync button starts the sync, which leads straight to a started
 * activity. Then the screen is paused, and the failure appears as a notification (and, for the
 * unreachable server, a toast) whose content intent leads to the same place. open builds whatever
 * activity an intent names, so the tests can follow the chain of started intents, and started
 * asserts the class of the next one.
 */
package ru.qualatix.myreader.system;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.accounts.AccountExpiredActivity;
import ru.qualatix.myreader.accounts.ClassicAccountEditor;
import ru.qualatix.myreader.errors.ErrorHandler;
import ru.qualatix.myreader.errors.RetryDialog;
import ru.qualatix.myreader.feeds.OldFeedsActivity;
import ru.qualatix.myreader.model.Account;
import stubserver.ReaderServer;

/** What the user sees when a sync fails, and the ways on from there. */
@RunWith(RobolectricTestRunner.class)
public class SyncErrorTest {
    private SyncedData data;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        data = new SyncedData();
    }

    @After
    public void tearDown() {
        data.stop();
    }

    private Notification errorNotification(long accountId) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The error notification is looked up by the id SyncService assigns to that account.
        return shadowOf(nm).getNotification(SyncService.getSyncErrorNotificationId(accountId));
    }

    /** The activity the intent names, started and set up. */
    private static Activity open(Intent intent) throws Exception {
        // The class is resolved from the intent's component name, so any started activity can be
        // built and set up from its intent.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    private static Intent started(Class<?> activity) {
        // Reads from the application's shadow, so activities started by any component are seen.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void revokedTokenAsksForPasswordAgain() throws Exception {
        final long id = TestData.account(SyncedData.LOGIN, true);
        ActivityController<OldFeedsActivity> screen = SyncSteps.feedScreen(id);
        // Tapping sync on the shown screen starts the sync, which the next call runs.
        screen.get().findViewById(R.id.btn_sync).performClick();
        SyncSteps.runStartedSyncs();
        // Saved before the new login, to check afterwards that it stays unchanged.
        long lastUpdated = ValraZo.getReadDao().getAccount(id).lastUpdated;
        Activity expired = open(started(AccountExpiredActivity.class));
        // AccountExpiredActivity finishes at once after starting the editor.
        assertTrue(expired.isFinishing());
        final Activity editor = open(shadowOf(expired).getNextStartedActivity());
        assertEquals(ClassicAccountEditor.class, editor.getClass());
        // Only the password is asked for; the login stays the account's.
        EditText login = (EditText) editor.findViewById(R.id.login);
        assertEquals(SyncedData.LOGIN, login.getText().toString());
        assertFalse(login.isEnabled());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.token_expired).getVisibility());
        ((EditText) editor.findViewById(R.id.password)).setText(SyncedData.PASSWORD);
        // The editor finishes only after the login completes, so the test waits for that before
        // reading the account.
        editor.findViewById(R.id.ok).performClick();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        Account renewed = ValraZo.getReadDao().getAccount(id);
        // The new auth no longer starts with token-, the last sync time and source are kept, and
        // no second account was added.
        assertFalse(renewed.auth.startsWith("token-"));
        assertEquals(lastUpdated, renewed.lastUpdated);
        assertEquals(0, renewed.source);
        assertEquals(1, TestData.count("account"));
        SyncedData.sync(id);
        // A sync with the renewed credentials loads the 6 posts.
        assertEquals(6, TestData.count("post"));

        // Away from the screen, a notification leads to the same place.
        screen.pause();
        // Setting auth to an invalid value makes the next sync fail the same way while the screen
        // is paused.
        TestData.db().execSQL("update account set auth = ? where _id = ?", new Object[]{"revoked", id});
        SyncedData.sync(id);
        Notification n = errorNotification(id);
        assertEquals("The account authorization has expired. Tap to log in again.", shadowOf(n).getContentText());
        // The notification's content intent opens AccountExpiredActivity, which again starts the
        // editor.
        Activity router = open(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(AccountExpiredActivity.class, router.getClass());
        assertEquals(ClassicAccountEditor.class.getName(), shadowOf(router).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableServerOffersRetryThatSyncsAgain() throws Exception {
        long id = data.syncedAccount();
        ActivityController<OldFeedsActivity> screen = SyncSteps.feedScreen(id);
        // The port is kept so that a new server can later answer at the same address.
        int port = data.server.getPort();
        // Stopping the fixture's server makes the next sync fail to connect.
        data.stop();

        screen.get().findViewById(R.id.btn_sync).performClick();
        SyncSteps.runStartedSyncs();
        Activity retry = open(started(RetryDialog.class));
        // The new server uses the same subscriptions, credentials and port, so the retried sync
        // succeeds.
        ReaderServer again = new ReaderServer("--opml", new File(data.folder, "subscriptions.opml").getPath(),
                "--accounts", SyncedData.LOGIN + ":" + SyncedData.PASSWORD, "--port", String.valueOf(port));
        again.start();
        try {
            // The posts are deleted so that the count of 6 proves the retry really synced.
            TestData.db().execSQL("delete from post");
            retry.findViewById(R.id.retry_sync).performClick();
            assertEquals(asList(id), SyncSteps.runStartedSyncs());
            assertEquals(6, TestData.count("post"));
        } finally {
            again.stop();
        }

        // Away from the screen: a toast and a notification that leads to the retry too.
        screen.pause();
        SyncedData.sync(id);
        // The toast text doubles as the failure message, and it must contain Connect.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connect"));
        // The notification opens ErrorHandler, which starts the RetryDialog that the last line
        // checks.
        Activity handler = open(shadowOf(errorNotification(id).contentIntent).getSavedIntent());
        assertEquals(ErrorHandler.class, handler.getClass());
        open(started(RetryDialog.class));
    }
}

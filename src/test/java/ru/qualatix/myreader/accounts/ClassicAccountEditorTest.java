/*
 * Logs in with a login and password through ClassicAccountEditor against the server that
 * SyncedData runs. Each test gets its own SyncedData, stopped in tearDown. logIn() fills both
 * fields, clears the last toast, presses OK and waits for either outcome: the editor closing or a
 * toast appearing. A successful login stores one account with source 0, sends the AccountAdd
 * broadcast and yields a token good enough to sync six posts. Each refused combination shows the
 * same toast and stores nothing.
 */
package ru.qualatix.myreader.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.system.SyncSteps;

/** Logging in with login and password against the stub Reader server. */
@RunWith(RobolectricTestRunner.class)
public class ClassicAccountEditorTest {
    /**
     * A new instance is made per test and stopped after it, so no server outlives its test.
     */
    private SyncedData data;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        data = new SyncedData();
    }

    @After
    public void tearDown() {
        data.stop();
    }

    /** Types login and password into a new editor and presses OK; waits for the toast or the close. */
    private static ClassicAccountEditor logIn(String login, String password) throws Exception {
        final ClassicAccountEditor editor = Robolectric.buildActivity(ClassicAccountEditor.class).setup().get();
        ((EditText) editor.findViewById(R.id.login)).setText(login);
        ((EditText) editor.findViewById(R.id.password)).setText(password);
        // Clears the toast from the previous attempt. Without this, the wait below would end at
        // once on an old toast, as in the loop of the refused-login test.
        ShadowToast.reset();
        editor.findViewById(R.id.ok).performClick();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return editor.isFinishing() || ShadowToast.getLatestToast() != null;
            }
        });
        return editor;
    }

    @Test
    public void loginStoresAccountAndClosesEditor() throws Exception {
        ClassicAccountEditor editor = logIn(SyncedData.LOGIN, SyncedData.PASSWORD);
        assertTrue(editor.isFinishing());
        List<Account> accounts = ValraZo.getReadDao().fetchAllAccounts();
        assertEquals(1, accounts.size());
        assertEquals(SyncedData.LOGIN, accounts.get(0).label);
        assertEquals(0, accounts.get(0).source);
        boolean sent = false;
        // Checks every broadcast the application sent. The |= makes any one AccountAdd intent
        // enough.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent |= "ru.qualatix.myreader.AccountAdd".equals(i.getAction());
        }
        assertTrue(sent);
        // The stored token is the one the server takes.
        SyncedData.sync(accounts.get(0).id);
        // 6 is the number of posts the synced data holds, the same total ContentProviderTest sees
        // as "all=6".
        assertEquals(6, TestData.count("post"));
    }

    @Test
    public void refusedLoginShowsServerReasonAndStoresNothing() throws Exception {
        // A wrong password, an empty password and an empty login all give the same message.
        for (String[] typed : new String[][]{{SyncedData.LOGIN, "wrong"}, {SyncedData.LOGIN, ""}, {"", SyncedData.PASSWORD}}) {
            ClassicAccountEditor editor = logIn(typed[0], typed[1]);
            assertFalse(editor.isFinishing());
            assertEquals("Could not log in. Wrong login or password", ShadowToast.getTextOfLatestToast());
        }
        // Counted after all three attempts, so none of them stored an account.
        assertEquals(0, TestData.count("account"));
    }
}

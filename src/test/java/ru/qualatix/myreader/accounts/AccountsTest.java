/*
 * Covers the account list, the picker for accounts held on the device, and the renewal of an
 * expired token. Each test resets the data, sets up accounts through TestData, a shadow
 * AccountManager or the write DAO, drives the screens by clicks, and checks the stored rows
 * through the ValraZo DAOs. The list fills in the background, so the accounts() helper polls until
 * the header count and the expected number of rows appear. waitFinishing() polls the same way for
 * screens that close only after background work. row() joins a row's two text lines, and yes()
 * confirms the latest dialog.
 */
package ru.qualatix.myreader.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Callable;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.feeds.OldFeedsActivity;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.preferences.AccountPreferencesActivity;

/** The account list, adding a device account and renewing an expired token. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Before
    public void setUp() throws Exception {
        TestData.reset();
    }

    /** Opens the list with the intent given and waits until its n rows are laid out. */
    private static AccountsActivity accounts(Intent intent, final int n) throws Exception {
        // setup() only starts the loading. Returning here at once would see an empty list.
        final AccountsActivity screen = Robolectric.buildActivity(AccountsActivity.class, intent).setup().get();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = screen.getListView();
                // A ListView creates its child rows only during layout, so every poll measures it
                // and lays it out in 480x800. getChildCount counts only the rows that fit in that
                // height, so n must be small enough to fit.
                list.measure(0, 0);
                list.layout(0, 0, 480, 800);
                // The header text is required as well as the row count. With n = 0, an empty list
                // that has not loaded yet would otherwise pass at once.
                return screen.accountNumber.getText().length() > 0 && list.getChildCount() == n;
            }
        });
        return screen;
    }

    private static String row(AccountsActivity screen, int i) {
        View row = screen.getListView().getChildAt(i);
        return ((TextView) row.findViewById(R.id.mainText)).getText() + " / "
                + ((TextView) row.findViewById(R.id.secondaryText)).getText();
    }

    /**
     * The screens here finish after background work, so finishing is polled rather than checked
     * once.
     */
    private static void waitFinishing(final Activity activity) throws Exception {
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * Assumes the latest dialog is an AlertDialog with a positive button, such as the delete
     * confirmation.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void freeListPicksFirstAccountAndMainScreenReloadsForIt() throws Exception {
        long first = TestData.account("first@example.test", false);
        long second = TestData.account("second@example.test", true);
        // Only the second account gets custom settings with auto sync on. So its row reads
        // "enabled" and the first row reads "disabled".
        AccountPreferencesActivity.getPreferences0(second, RuntimeEnvironment.getApplication()).edit()
                .putBoolean("a_custom_settings", true).putBoolean("a_auto_sync", true).commit();
        // With "pro" false, the list shows only the first row as enabled and disables the create
        // button, as the assertions below check.
        Intent start = new Intent().putExtra("account", ValraZo.getReadDao().getAccount(second)).putExtra("pro", false);
        OldFeedsActivity main = Robolectric.buildActivity(OldFeedsActivity.class, start).setup().get();

        shadowOf(main).clickMenuItem(R.id.menu_accounts);
        // The accounts screen is started for a result. pick.intent is used both to build that
        // screen and, later, to hand its result back to the main screen.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        AccountsActivity screen = accounts(pick.intent, 2);
        assertEquals("Accounts: 2", screen.accountNumber.getText().toString());
        assertEquals("first@example.test / Auto sync: disabled", row(screen, 0));
        assertEquals("second@example.test / Auto sync: enabled", row(screen, 1));
        assertTrue(screen.getListView().getAdapter().isEnabled(0));
        assertFalse(screen.getListView().getAdapter().isEnabled(1));
        assertFalse(screen.findViewById(R.id.account_create).isEnabled());
        // The per-account settings screen is reached only through this icon, which the free version hides.
        for (int i = 0; i < 2; i++) {
            assertEquals(View.GONE, screen.getListView().getChildAt(i).findViewById(R.id.manageBtn).getVisibility());
        }

        // Choosing the enabled row closes the list with RESULT_OK and stores that account as the
        // selected one.
        shadowOf(screen.getListView()).performItemClick(0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(first, ValraZo.getReadDao().getSelectedAccount().id);

        // Delivering the result makes the main screen close and start itself again, now carrying
        // the chosen account as its "account" extra.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, null);
        waitFinishing(main);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(OldFeedsActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(first, ((Account) restart.getSerializableExtra("account")).id);
    }

    @Test
    public void longPressDeletesAccountAfterConfirmation() throws Exception {
        long first = TestData.account("first@example.test", true);
        // Gives the first account one feed, so the feed count of 0 after deletion shows its feeds
        // went with it.
        TestData.feed(first, "News", null);
        long second = TestData.account("second@example.test", false);
        final AccountsActivity screen = accounts(new Intent(), 2);

        ListView list = screen.getListView();
        // What the list runs when a finger is held on a row: it opens the row's context menu.
        ReflectionHelpers.callInstanceMethod(list, "performLongPress",
                ClassParameter.from(View.class, list.getChildAt(0)), ClassParameter.from(int.class, 0),
                ClassParameter.from(long.class, first));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the context menu opens a confirmation titled "Delete account". Both accounts
        // stay stored until the user confirms.
        shadowOf(menu.getListView()).performItemClick(0);
        assertEquals("Delete account", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(2, TestData.count("account"));
        yes();

        // The deletion reloads the list in the background, so this waits until one row is laid
        // out.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = screen.getListView();
                list.measure(0, 0);
                list.layout(0, 0, 480, 800);
                return list.getChildCount() == 1;
            }
        });
        assertEquals(0, TestData.count("feed"));
        assertEquals(second, ValraZo.getReadDao().fetchAllAccounts().get(0).id);
        // The remaining account is now the usable first row, and is not shown greyed.
        assertEquals("second@example.test / Auto sync: disabled", row(screen, 0));
        Drawable background = list.getChildAt(0).getBackground();
        // This passes for any background that is not a ColorDrawable, as well as for any other
        // colour.
        assertFalse(background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == Color.DKGRAY);
    }

    @Test
    public void deviceAccountIsStoredWithItsReaderToken() throws Exception {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        android.accounts.Account device = new android.accounts.Account("user@gmail.com", "com.google");
        shadowOf(am).addAccount(device);
        // Stores a token of type "reader" for the device account. The list starts empty, hence
        // accounts(…, 0).
        am.setAuthToken(device, "reader", "DEVICE-TOKEN");
        final AccountsActivity list = accounts(new Intent(), 0);

        list.findViewById(R.id.account_create).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        // The create button starts SystemAccountsActivity. Its rows appear only after the measure
        // and layout that follow.
        SystemAccountsActivity screen = Robolectric.buildActivity(SystemAccountsActivity.class, add).setup().get();
        screen.getListView().measure(0, 0);
        screen.getListView().layout(0, 0, 480, 800);
        assertEquals("user@gmail.com", ((TextView) screen.getListView().getChildAt(0)).getText().toString());

        // Choosing the device account stores its name as the label and its token as auth. The
        // source is 1, while accounts made by ClassicAccountEditor are stored with source 0.
        shadowOf(screen.getListView()).performItemClick(0);
        waitFinishing(screen);
        Account stored = ValraZo.getReadDao().fetchAllAccounts().get(0);
        assertEquals("user@gmail.com", stored.label);
        assertEquals("DEVICE-TOKEN", stored.auth);
        assertEquals(1, stored.source);
        // The list refreshes in the background. Once an account exists, it shows one row and the
        // create button turns disabled again.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getListView().getCount() == 1 && !list.findViewById(R.id.account_create).isEnabled();
            }
        });
    }

    @Test
    public void deviceAccountWithoutTokenShowsErrorAndStaysOpen() throws Exception {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // No token is set for this account. Choosing it shows an error toast, stores nothing and
        // leaves the screen open.
        shadowOf(am).addAccount(new android.accounts.Account("user@gmail.com", "com.google"));
        SystemAccountsActivity screen = Robolectric.buildActivity(SystemAccountsActivity.class).setup().get();

        shadowOf(screen.getListView()).performItemClick(0);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("Could not get access to this account", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(0, TestData.count("account"));
    }

    @Test
    public void expiredDeviceAccountGetsNewTokenStored() throws Exception {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        android.accounts.Account device = new android.accounts.Account("user@gmail.com", "com.google");
        shadowOf(am).addAccount(device);
        am.setAuthToken(device, "reader", "NEW-TOKEN");
        // Stores a source-1 account with an outdated token. The id it ends up with is read back on
        // the next line.
        ValraZo.getWriteDao().insertOrUpdateAccount(new Account(0, "OLD-TOKEN", "user@gmail.com", 0L, 1), false);
        long id = ValraZo.getReadDao().fetchAllAccounts().get(0).id;

        // Given an "accountId" of a source-1 account, this screen forwards to
        // SystemAccountExpired.
        AccountExpiredActivity router = Robolectric.buildActivity(AccountExpiredActivity.class,
                new Intent().putExtra("accountId", id)).setup().get();
        Intent next = shadowOf(router).getNextStartedActivity();
        assertEquals(SystemAccountExpired.class.getName(), next.getComponent().getClassName());

        SystemAccountExpired screen = Robolectric.buildActivity(SystemAccountExpired.class, next).setup().get();
        screen.findViewById(R.id.ok).performClick();
        // The screen stays until the new token is stored; finishing now would cancel the request.
        assertFalse(screen.isFinishing());
        waitFinishing(screen);
        // Only the token changes: the source stays 1, and no other screen is started once the
        // renewal finishes.
        Account renewed = ValraZo.getReadDao().getAccount(id);
        assertEquals("NEW-TOKEN", renewed.auth);
        assertEquals(1, renewed.source);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}

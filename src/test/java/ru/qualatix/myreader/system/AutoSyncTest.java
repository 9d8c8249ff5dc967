/*
 * Robolectric tests of the syncs the app starts by itself. InitService is started the way
 * SyncService.initAutoSync starts it, and must stop itself; after that, its repeating alarm and
 * its connectivity receiver trigger the syncs. setUp resets InitService's static timerRegistered
 * and connectionRegistered flags to false through reflection, and builds a SyncedData fixture that
 * tearDown stops. network fakes the active connection, fireTimer checks the alarm and delivers its
 * broadcast, and SyncSteps.runStartedSyncs runs the started syncs and returns their account ids.
 */
package ru.qualatix.myreader.system;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.services.autosync.ConnectionChangeReceiver;

/** Syncs the app starts by itself: on its timer and when Wi-Fi connects. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {
    private SyncedData data;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        // These flags are static, so they keep their values across tests in the same JVM and are
        // reset before each one.
        for (String flag : new String[]{"timerRegistered", "connectionRegistered"}) {
            Field f = InitService.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.set(null, false);
        }
        data = new SyncedData();
    }

    @After
    public void tearDown() {
        data.stop();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets an active network of the given type that is connected and available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs InitService as SyncService.initAutoSync starts it, until it has stopped itself. */
    private void initAutoSync() throws Exception {
        final InitService service = Robolectric.buildService(InitService.class).create().startCommand(0, 1).get();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }

    /** Fires the timer alarm InitService set, as the alarm manager does. */
    private void fireTimer() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // The alarm wakes the device and repeats every 5 minutes, which is 5 * 60 * 1000 = 300000
        // ms.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
        // Broadcasts the intent saved in the alarm's pending intent, then runs the main looper so
        // the receiver handles it before the test goes on.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void timerSyncsOnlyTheFirstDueAccountWithoutLicence() throws Exception {
        // Auto sync is on with auto_sync_time 60, and the device is on Wi-Fi.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_sync", true)
                .putString("auto_sync_time", "60").commit();
        network(ConnectivityManager.TYPE_WIFI);
        long first = data.addAccount();
        long second = TestData.account("other@example.test", false);
        // The second account gets last_updated 0, so it has never been synced, yet the timer syncs
        // only the first account.
        ContentValues neverSynced = new ContentValues();
        neverSynced.put("last_updated", 0L);
        TestData.db().update("account", neverSynced, "_id = ?", new String[]{String.valueOf(second)});

        initAutoSync();
        fireTimer();
        // That one sync loads 6 posts.
        assertEquals(asList(first), SyncSteps.runStartedSyncs());
        assertEquals(6, TestData.count("post"));

        // The first account's interval starts again with that sync.
        fireTimer();
        // The second firing starts no sync at all.
        assertNull(SyncSteps.nextStartedSync());
    }

    @Test
    public void wifiConnectingSyncsAccount() throws Exception {
        // Sync on Wi-Fi connect is enabled while the device is still on mobile data, so only the
        // later switch can trigger the sync.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_sync", true)
                .putBoolean("auto_sync_wifi_connected", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        long id = data.addAccount();
        initAutoSync();

        network(ConnectivityManager.TYPE_WIFI);
        // The switch to Wi-Fi is announced with a connectivity broadcast, and running the looper
        // lets the receiver start the sync.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(asList(id), SyncSteps.runStartedSyncs());
        assertEquals(6, TestData.count("post"));
    }
}

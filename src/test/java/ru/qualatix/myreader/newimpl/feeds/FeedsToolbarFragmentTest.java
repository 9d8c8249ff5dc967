package ru.qualatix.myreader.newimpl.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.feeds.OldFeedsActivity;
import ru.qualatix.myreader.global.Global;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.newimpl.toolbars.ToolbarButton;
import ru.qualatix.myreader.system.SyncService;

/** The toolbar of the feed list screen, on data synced from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FeedsToolbarFragmentTest {
    private SyncedData data;
    private long acc;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        data = new SyncedData();
        acc = data.syncedAccount();
    }

    @After
    public void tearDown() {
        data.stop();
    }

    /** The icon after the broadcasts of the last click have arrived. */
    private static int icon(ToolbarButton b) {
        ShadowLooper.idleMainLooper();
        return shadowOf(((ImageView) b.getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    private static String label(ToolbarButton b) {
        return ((TextView) b.getChildAt(1)).getText().toString();
    }

    @Test
    public void buttonsSyncMarkFilterAndShowAll() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OldFeedsActivity.class)
                .putExtra("account", ValraZo.getReadDao().getAccount(acc));
        final OldFeedsActivity a = Robolectric.buildActivity(OldFeedsActivity.class, intent).setup().get();
        final ToolbarButton sync = (ToolbarButton) a.findViewById(R.id.btn_sync);
        ToolbarButton filter = (ToolbarButton) a.findViewById(R.id.btn_starred_shared);
        ToolbarButton showing = (ToolbarButton) a.findViewById(R.id.btn_showing);

        showing.performClick();
        assertFalse(Global.isShowAll());
        assertEquals(R.drawable.i_showing_unread, icon(showing));
        filter.performClick();
        assertEquals(ShowType.STARRED, Global.getType());
        assertEquals(R.drawable.i_sstarred_shared, icon(filter));
        assertFalse(showing.isEnabled());
        assertEquals(R.drawable.i_showing_all, icon(showing));
        filter.performClick();
        assertEquals(R.drawable.i_starred_sshared, icon(filter));
        filter.performClick();
        assertEquals(ShowType.NORMAL, Global.getType());
        assertEquals(R.drawable.i_showing_unread, icon(showing));
        assertTrue(showing.isEnabled());

        // The whole account is marked, after the question.
        a.findViewById(R.id.btn_mark_as_read).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DatabaseUtils.longForQuery(TestData.db(), "select count(*) from post where status = 0", null) == 0;
            }
        });

        // A server that takes the connection and never answers keeps the sync running.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        System.setProperty("ru.qualatix.greader.server",
                silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort());
        while (shadowOf(a).getNextStartedService() != null) {
            // drops the services started with the app
        }
        assertEquals(a.getString(R.string.sync), label(sync));
        sync.performClick();
        Robolectric.buildService(SyncService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return label(sync).equals(a.getString(R.string.stop));
            }
        });
        assertEquals(R.drawable.btn_stop, icon(sync));
        sync.performClick();
        Intent cancel = shadowOf(a.getApplication()).getBroadcastIntents().get(
                shadowOf(a.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("ru.qualatix.myreader.SyncCancelIntent", cancel.getAction());
        silent.close();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return label(sync).equals(a.getString(R.string.sync));
            }
        });
        assertEquals(R.drawable.btn_refresh, icon(sync));
    }
}

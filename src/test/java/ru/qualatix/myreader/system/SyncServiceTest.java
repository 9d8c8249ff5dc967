package ru.qualatix.myreader.system;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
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

    @Test
    public void syncBringsFeedsAndPosts() throws Exception {
        data.syncedAccount();
        assertEquals(2, TestData.count("feed"));
        assertEquals(6, TestData.count("post"));
    }
}

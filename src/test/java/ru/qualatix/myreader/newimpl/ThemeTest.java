package ru.qualatix.myreader.newimpl;

import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.TypedArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.qualatix.myreader.R;

/** The five themes give the screens every attribute they read. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ThemeTest {

    @Test
    public void everyThemeSetsTheIconsColoursAndActionBar() {
        int[] attrs = {R.attr.i_stop_sync, R.attr.i_start_sync, R.attr.i_time_desc, R.attr.i_time_asc,
                R.attr.i_starred_shared, R.attr.i_sstarred_shared, R.attr.i_starred_sshared,
                R.attr.i_showing_all, R.attr.i_showing_unread, R.attr.viewBackgroundColor, R.attr.boldText,
                android.R.attr.windowActionBar};
        for (Theme theme : Theme.values()) {
            Resources.Theme t = RuntimeEnvironment.getApplication().getResources().newTheme();
            t.applyStyle(theme.themeResourceId, true);
            TypedArray a = t.obtainStyledAttributes(attrs);
            for (int i = 0; i < attrs.length; i++) {
                assertTrue(theme + " attr " + i, a.hasValue(i));
            }
            assertTrue(theme.name(), a.getBoolean(attrs.length - 1, false));
            a.recycle();
        }
    }
}

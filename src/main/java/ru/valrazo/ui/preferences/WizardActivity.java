/*
 * Runs a three-step setup screen that edits sync settings in place. The containers w1, w2 and w3
 * share one Next button. Each press hides the visible step, shows the next one and saves the step
 * just left: the mode goes to ValraZo.getSettings(), and the offline-download flags and post ages
 * go to default SharedPreferences. The Finish button closes early and is hidden on the last step,
 * where Next is relabeled, saves the ages and closes. When the screen stops, the settings object
 * rereads stored values.
 */
package ru.valrazo.ui.preferences;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import ru.qualatix.common.UiUtils;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.widgets.OnlineMode;

public final class WizardActivity extends Activity {

    /**
     * Selects the spinner row whose position equals aValue's index in aValues. For example, 14 is
     * index 8 of readValues, so row 8 is selected. Only the first match is used, and a value
     * absent from the array leaves the spinner's selection unchanged.
     */
    private static void setSelected(int aValue, Spinner aSpinner, int[] aValues) {
        int i = 0;
        for (int value : aValues) {
            if (value == aValue) {
                aSpinner.setSelection(i);
                return;
            }
            ++i;
        }
    }

    /**
     * Maps the selected row back to a number by position, so the spinner's string-array resource
     * must list its rows in the same order as aValues. A row past the end of aValues would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static int getSelected(Spinner aSpinner, int[] aValues) {
        return aValues[aSpinner.getSelectedItemPosition()];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and the no-title feature before setContentView,
        // the order Android needs for both to apply.
        if (!UiUtils.isHoneycombTablet(this)) {
            setTheme(android.R.style.Theme);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        final RadioGroup w1 = (RadioGroup) findViewById(R.id.wizard_1);
        final LinearLayout w2 = (LinearLayout) findViewById(R.id.wizard_2);
        final LinearLayout w3 = (LinearLayout) findViewById(R.id.wizard_3);

        // Only step one starts visible; the Next handler works out the current step from which
        // container is visible.
        w2.setVisibility(View.GONE);
        w3.setVisibility(View.GONE);

        final Button finish = (Button) findViewById(R.id.btn_finish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final RadioButton online = (RadioButton) findViewById(R.id.wizard_mode_online);
        final RadioButton wifi = (RadioButton) findViewById(R.id.wizard_mode_wifi);
        final RadioButton offline = (RadioButton) findViewById(R.id.wizard_mode_offline);

        // Checks the radio button for the stored mode; any other value leaves all three unchecked,
        // which Next then saves as OFFLINE.
        switch (ValraZo.getSettings().getMode()) {
            case ONLINE:
                online.setChecked(true);
                break;
            case WIFI:
                wifi.setChecked(true);
                break;
            case OFFLINE:
                offline.setChecked(true);
                break;
        }

        final CheckBox full = (CheckBox) findViewById(R.id.wizard_offline_text);
        final CheckBox images = (CheckBox) findViewById(R.id.wizard_offline_images);
        final CheckBox audio = (CheckBox) findViewById(R.id.wizard_offline_audio);
        final CheckBox video = (CheckBox) findViewById(R.id.wizard_offline_video);

        // Each checkbox starts from its stored flag, false when unset, and the same keys are
        // written back when step two is left.
        full.setChecked(sp.getBoolean("load_content_new", false));
        images.setChecked(sp.getBoolean("load_images", false));
        audio.setChecked(sp.getBoolean("load_audio_podcasts", false));
        video.setChecked(sp.getBoolean("load_video_podcasts", false));

        final Spinner unreadAgeSpinner = (Spinner) findViewById(R.id.wizard_age_unread);
        final Spinner readAgeSpinner = (Spinner) findViewById(R.id.wizard_age_read);

        ArrayAdapter<CharSequence> unreadAgeAdapter =
            ArrayAdapter.createFromResource(
                this, R.array.max_unread_post_age, android.R.layout.simple_spinner_item);
        unreadAgeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unreadAgeSpinner.setAdapter(unreadAgeAdapter);

        ArrayAdapter<CharSequence> readAgeAdapter =
            ArrayAdapter.createFromResource(
                this, R.array.max_post_age, android.R.layout.simple_spinner_item);
        readAgeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        readAgeSpinner.setAdapter(readAgeAdapter);

        // Ages are stored as numeric strings with "3" as the default, and Integer.valueOf parses
        // them here.
        int unreadAge = Integer.valueOf(sp.getString("max_unread_age", "3"));
        int readAge = Integer.valueOf(sp.getString("max_read_age", "3"));

        setSelected(unreadAge, unreadAgeSpinner, unreadValues);
        setSelected(readAge, readAgeSpinner, readValues);

        final Button next = (Button) findViewById(R.id.btn_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one container is visible at a time, so each press runs one branch and
                // advances exactly one step.
                if (w1.getVisibility() == View.VISIBLE) {
                    w1.setVisibility(View.GONE);
                    w2.setVisibility(View.VISIBLE);

                    OnlineMode m;
                    if (online.isChecked()) {
                        m = OnlineMode.ONLINE;
                    } else if (wifi.isChecked()) {
                        m = OnlineMode.WIFI;
                    } else {
                        m = OnlineMode.OFFLINE;
                    }
                    // The mode is saved as soon as step one is left, so closing later with Finish
                    // keeps it.
                    ValraZo.getSettings().setMode(m);
                } else if (w2.getVisibility() == View.VISIBLE) {
                    w2.setVisibility(View.GONE);
                    w3.setVisibility(View.VISIBLE);

                    SharedPreferences.Editor edit = sp.edit();
                    edit.putBoolean("load_content_new", full.isChecked());
                    edit.putBoolean("load_images", images.isChecked());
                    edit.putBoolean("load_audio_podcasts", audio.isChecked());
                    edit.putBoolean("load_video_podcasts", video.isChecked());
                    // commit writes synchronously, before step three appears.
                    edit.commit();

                    // The last step has no separate Finish button; the relabeled Next saves the
                    // ages and closes.
                    finish.setVisibility(View.GONE);
                    next.setText(R.string.finish);
                } else if (w3.getVisibility() == View.VISIBLE) {
                    int newUnreadAge = getSelected(unreadAgeSpinner, unreadValues);
                    int newReadAge = getSelected(readAgeSpinner, readValues);

                    SharedPreferences.Editor edit = sp.edit();
                    // Ages are written back as strings, matching the getString reads above.
                    edit.putString("max_unread_age", Integer.toString(newUnreadAge));
                    edit.putString("max_read_age", Integer.toString(newReadAge));
                    edit.commit();

                    finish();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reloads settings from storage whenever the wizard stops, including after an early
        // Finish.
        ValraZo.getSettings().reRead();
    }

    /**
     * Rows of R.array.max_post_age and R.array.max_unread_post_age map to these arrays by
     * position; the leading -1 gives the read list one more row than the unread list.
     */
    public static final int[] readValues = { -1, 1, 2, 3, 4, 5, 6, 7, 14, 31 };
    public static final int[] unreadValues = { 1, 2, 3, 4, 5, 6, 7, 14, 31 };

}

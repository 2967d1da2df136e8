/*
 * Checks the settings screen opened by SettingsHost on 1.5 GiB of mounted storage. Each test
 * clicks views by id, runs Host.idle so posted work and dialogs settle, then reads back visible
 * text, the app's SharedPreferences, Settings.System values or started activities. Persistence is
 * checked by calling SettingsHost.closeScreens, then openSettings again, then reading the new
 * screen. close calls SettingsHost.closeApp after every test.
 */
package com.pelnemex.apowerrec.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.host.Host;
import com.pelnemex.apowerrec.host.SettingsHost;
import com.pelnemex.apowerrec.ui.activity.FeedbackActivity;
import com.pelnemex.apowerrec.ui.activity.IntelliRecordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings page: its dialogs, switches, storage rows and links, as the user uses them, and
 * what of it is still there when the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /**
     * Tests reassign this after reopening the screen, so text and prefs read the current screen.
     */
    private Activity home;

    @Before
    public void open() throws Exception {
        // 1536L * 1024 * 1024 is 1610612736 bytes. freeStorageAndOutputFolderAreShown expects this
        // as "Free space: 1.5G".
        SettingsHost.mountStorage(1536L * 1024 * 1024);
        home = SettingsHost.openSettings();
    }

    @After
    public void close() {
        SettingsHost.closeApp();
    }

    private String text(int id) {
        // The view is looked up in home at call time, so after home is reassigned it reads the
        // reopened screen.
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        // The preference file's name must match the one the app writes. The tests pass read
        // defaults that differ from the expected values, so a missing key fails.
        return home.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
    }

    @Test
    public void dialogChoiceIsSavedShownAndKeptOnNextLaunch() throws Exception {
        home.findViewById(R.id.rl_record_resolution).performClick();
        Host.idle();
        // The resolution list opens as a dialog, which is reached through the latest dialog
        // Robolectric recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_list);
        // There are five choices with 1080P at index 0. The check loop expects index 2 alone to be
        // selected.
        assertEquals(5, list.getChildCount());
        assertEquals("1080P", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_title)).getText().toString());
        // the current value, 480P on this screen, is the checked row
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 2, list.getChildAt(i).findViewById(R.id.iv_item_check).isSelected());
        }

        // Clicking row 1 passes position 1 and that row's id, as a real tap would. Row 1 is the
        // 720P choice.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Host.idle();

        assertFalse(dialog.isShowing());
        assertEquals("720P", text(R.id.tv_resolution));
        // The value is stored as the integer 720, not as the "720P" label. The default of 0 makes
        // a missing key fail.
        assertEquals(720, prefs().getInt("recordResolution_key", 0));

        // Closing and reopening shows whether the label comes back from storage rather than from
        // the old screen.
        SettingsHost.closeScreens();
        home = SettingsHost.openSettings();
        assertEquals("720P", text(R.id.tv_resolution));
    }

    @Test
    public void dialogClosedWithoutTapKeepsTheValue() {
        home.findViewById(R.id.rl_record_bit).performClick();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's close icon dismisses it without any row being picked.
        dialog.findViewById(R.id.iv_dialog_close).performClick();
        Host.idle();

        assertFalse(dialog.isShowing());
        assertEquals("5.0Mbps", text(R.id.tv_bit));
        // The default passed in equals the expected 5.0, so this passes whether the key holds 5.0
        // or is absent. It fails only if some other rate was saved.
        assertEquals(5.0f, prefs().getFloat("bitRate_key", 5.0f), 0f);
    }

    @Test
    public void switchesAreSavedAppliedAndKeptOnNextLaunch() throws Exception {
        // Two floating buttons start out enabled. Turning both fab switches off must empty this
        // list.
        assertEquals(Arrays.asList(9, 19), SettingsHost.floatingButtons());

        home.findViewById(R.id.iv_mic_switch).performClick();
        home.findViewById(R.id.iv_count_down_switch).performClick();
        home.findViewById(R.id.iv_fab_switch).performClick();
        home.findViewById(R.id.iv_fab_switch_shot).performClick();
        Host.idle();

        assertEquals("Off", text(R.id.tv_voice_state));
        assertEquals("Off", text(R.id.tv_count_down_state));
        assertEquals("Off", text(R.id.tv_fab_state));
        assertEquals("Off", text(R.id.tv_fab_state_shot));
        assertEquals(Collections.emptyList(), SettingsHost.floatingButtons());
        assertFalse(prefs().getBoolean("addAudio_key", true));
        // Turning the countdown off stores type 2. The default of 0 makes the check fail if
        // nothing was written.
        assertEquals(2, prefs().getInt("count_down_timer_type_key", 0));

        SettingsHost.closeScreens();
        home = SettingsHost.openSettings();
        assertEquals(Collections.emptyList(), SettingsHost.floatingButtons());
        assertFalse(home.findViewById(R.id.iv_mic_switch).isSelected());
        assertEquals("Off", text(R.id.tv_voice_state));
        assertEquals("Off", text(R.id.tv_count_down_state));
        assertEquals("Off", text(R.id.tv_fab_state));
        assertEquals("Off", text(R.id.tv_fab_state_shot));

        // Turning on only the first fab switch brings back 9 alone, so each fab switch controls
        // one button independently.
        home.findViewById(R.id.iv_fab_switch).performClick();
        Host.idle();
        assertEquals(Collections.singletonList(9), SettingsHost.floatingButtons());
    }

    @Test
    public void touchDotsSwitchWritesShowTouches() throws Exception {
        // show_touches is forced to 0 first, so the click has to turn it on.
        SettingsHost.showTouchesOff();

        home.findViewById(R.id.iv_touch_switch).performClick();

        // The switch writes the system-wide show_touches value, not an app preference.
        assertEquals(1, Settings.System.getInt(home.getContentResolver(), "show_touches"));
        assertTrue(home.findViewById(R.id.iv_touch_switch).isSelected());
        assertEquals("On", text(R.id.tv_touch_state));
    }

    @Test
    @Config(shadows = SettingsHost.RefusingSystemSettings.class)
    public void touchDotsRefusedShowsTheTips() throws Exception {
        SettingsHost.showTouchesOff();
        // RefusingSystemSettings is installed through this test's @Config. refuseWrites makes the
        // write fail, so the switch must stay off and show the tips toast.
        SettingsHost.RefusingSystemSettings.refuseWrites();

        home.findViewById(R.id.iv_touch_switch).performClick();

        assertEquals(home.getString(R.string.permission_tips_touch), ShadowToast.getTextOfLatestToast());
        // The failed write leaves show_touches at 0.
        assertEquals(0, Settings.System.getInt(home.getContentResolver(), "show_touches"));
        assertFalse(home.findViewById(R.id.iv_touch_switch).isSelected());
        assertEquals("Off", text(R.id.tv_touch_state));
    }

    @Test
    public void freeStorageAndOutputFolderAreShown() throws Exception {
        // getCanonicalPath resolves links in the EXTERNAL_STORAGE path, so the expected text
        // matches the resolved folder the screen prints.
        String sdcard = new java.io.File(System.getenv("EXTERNAL_STORAGE")).getCanonicalPath();
        assertEquals("Free space: 1.5G", text(R.id.tv_memory));
        assertEquals(sdcard + "/com.pelnemex/apowerREC/record/", text(R.id.tv_folder_path));
    }

    @Test
    public void intelligentRecordingAndFeedbackRowsOpenTheirScreens() throws Exception {
        home.findViewById(R.id.tv_intelligent_record).performClick();
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // intent started by the feedback row.
        assertEquals(IntelliRecordActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.rl_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}

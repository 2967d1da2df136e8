/*
 * Drives the intelligent-recording screen and its app picker, reached by a click on the settings
 * page after storage is mounted and three apps are installed. Each test starts from the screen
 * that open() leaves loaded, and close() shuts the app afterward. The tests check the on/off
 * switch and the accessibility settings it can open. They also check the picks that SettingManager
 * saves and the chosen-app grid shows, the add entry's visibility and the first-use tips.
 */
package com.pelnemex.apowerrec.intelli;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.host.Host;
import com.pelnemex.apowerrec.host.SettingsHost;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.service.IntelliRecordService;
import com.pelnemex.apowerrec.ui.activity.IntelliRecordActivity;
import com.pelnemex.apowerrec.ui.activity.SelectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The intelligent-recording screen and the app picker, as the user reaches them from the
 * settings page, with other apps installed on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IntelliRecordScreensTest {

    /**
     * The screen opened before each test. Tests that reopen it keep their own reference to the new
     * activity.
     */
    private Activity intelli;

    @Before
    public void open() throws Exception {
        // 1536L * 1024 * 1024 gives 1,610,612,736 bytes of storage, mounted before any screen
        // opens.
        SettingsHost.mountStorage(1536L * 1024 * 1024);
        // The labels are given out of alphabetical order and one starts in lowercase, so the
        // picker's sorting can be checked.
        SettingsHost.installApp("com.example.zeta", "Zeta Maps");
        SettingsHost.installApp("com.example.alpha", "alpha Chat");
        SettingsHost.installApp("com.example.game", "Game Box");
        intelli = openIntelli();
    }

    @After
    public void close() {
        SettingsHost.closeApp();
    }

    /**
     * Opens settings, clicks the intelligent-record entry and returns the activity that click
     * started. It fails unless that activity is an IntelliRecordActivity whose loading image has
     * gone.
     */
    private static Activity openIntelli() throws Exception {
        Activity home = SettingsHost.openSettings();
        home.findViewById(R.id.tv_intelligent_record).performClick();
        Activity activity = SettingsHost.next();
        assertTrue(activity instanceof IntelliRecordActivity);
        // Waiting for the loading image to become GONE ensures the screen has finished loading
        // before any test reads its views.
        assertTrue(Host.waitFor(() -> activity.findViewById(R.id.loading_img).getVisibility() == View.GONE));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the text of the view with the given id in each child of the list. Only children laid
     * out at that moment are read, so callers first wait for the child count they expect.
     */
    private static List<String> names(RecyclerView list, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return names;
    }

    @Test
    public void chosenAppsAreSavedAndShown() throws Exception {
        // With no apps chosen and the feature off, the tip is shown and the state reads Off.
        assertEquals(View.VISIBLE, intelli.findViewById(R.id.ll_tip).getVisibility());
        assertEquals("Off", text(intelli, R.id.tv_intelli_state));

        // Switching on while the accessibility service is not yet enabled opens the system
        // accessibility settings instead of an app screen, so next() returns null.
        intelli.findViewById(R.id.iv_intelli_switch).performClick();
        assertEquals("On", text(intelli, R.id.tv_intelli_state));
        assertNull(SettingsHost.next());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, SettingsHost.systemScreen.getAction());
        // Enabling the service and going back plays the part of the user turning it on in that
        // system screen.
        SettingsHost.enableIntelliService();
        SettingsHost.back();

        intelli.findViewById(R.id.iv_add_app).performClick();
        Activity select = SettingsHost.next();
        assertTrue(select instanceof SelectActivity);
        assertTrue(Host.waitFor(() -> select.findViewById(R.id.loading_img).getVisibility() == View.GONE));
        RecyclerView apps = select.findViewById(R.id.rv_app);
        // Every installed app, this app included, is listed by label ignoring case, which puts
        // alpha Chat before ApowerREC.
        assertEquals(Arrays.asList("alpha Chat", "ApowerREC", "Game Box", "Zeta Maps"), names(apps, R.id.pro_item_tv));
        assertEquals(Arrays.asList("Add", "Add", "Add", "Add"), names(apps, R.id.tv_pro_item_add));

        // Rows 0, 2 and 3 are clicked, then row 2 again. The second click takes Game Box back out,
        // so only rows 0 and 3 end as Added.
        apps.getChildAt(0).findViewById(R.id.tv_pro_item_add).performClick();
        apps.getChildAt(2).findViewById(R.id.tv_pro_item_add).performClick();
        apps.getChildAt(3).findViewById(R.id.tv_pro_item_add).performClick();
        apps.getChildAt(2).findViewById(R.id.tv_pro_item_add).performClick();
        // Lets pending UI work run so the row texts are updated before they are read.
        Host.idle();
        assertEquals(Arrays.asList("Added", "Add", "Add", "Added"), names(apps, R.id.tv_pro_item_add));

        assertEquals(intelli, SettingsHost.back());
        // Going back saves the picks as package names, in list order, without Game Box.
        assertEquals(Arrays.asList("com.example.alpha", "com.example.zeta"), SettingManager.getInstance().getProtectList());
        RecyclerView chosen = intelli.findViewById(R.id.rv_selected_app);
        // Three cells are expected: the two chosen apps plus the trailing Add entry, laid out in a
        // four-column grid. Once apps are chosen the tip is hidden.
        assertTrue(Host.waitFor(() -> chosen.getChildCount() == 3));
        assertEquals(Arrays.asList("alpha Chat", "Zeta Maps", "Add"), names(chosen, R.id.tv_name));
        assertEquals(4, ((GridLayoutManager) chosen.getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, intelli.findViewById(R.id.ll_tip).getVisibility());

        // the next time the screen opens, it still shows the feature on and the chosen apps
        SettingsHost.closeScreens();
        // Reopening after all screens are closed shows that the state and the list are read back
        // from saved settings, not kept from the earlier activity.
        Activity again = openIntelli();
        assertEquals("On", text(again, R.id.tv_intelli_state));
        RecyclerView chosenAgain = again.findViewById(R.id.rv_selected_app);
        assertTrue(Host.waitFor(() -> chosenAgain.getChildCount() == 3));
        assertEquals(Arrays.asList("alpha Chat", "Zeta Maps", "Add"), names(chosenAgain, R.id.tv_name));
    }

    @Test
    public void theAddEntryFollowsTheSwitchBelowMoreAppsThanFit() throws Exception {
        // Thirty apps, app10 to app39, are installed and all chosen. That is more cells than fit
        // on the 640dp-high screen, so the add entry starts off-screen.
        List<String> chosen = new ArrayList<>();
        for (int i = 10; i < 40; i++) {
            SettingsHost.installApp("com.example.app" + i, "App " + i);
            chosen.add("com.example.app" + i);
        }
        SettingManager.getInstance().setProtectList(chosen);
        SettingsHost.enableIntelliService();
        SettingsHost.closeScreens();
        Activity again = openIntelli();
        RecyclerView list = again.findViewById(R.id.rv_selected_app);
        assertTrue(Host.waitFor(() -> list.getChildCount() > 0));
        // the user scrolls down to the add entry, the 31st cell
        list.scrollToPosition(30);
        Host.idle();
        // Positions 0 to 29 hold the thirty apps, so position 30 is the add entry.
        View add = list.findViewHolderForAdapterPosition(30).itemView;
        // The add entry tracks the switch: one click leaves it VISIBLE and the next makes it
        // INVISIBLE.
        again.findViewById(R.id.iv_intelli_switch).performClick();
        assertEquals(View.VISIBLE, add.getVisibility());
        again.findViewById(R.id.iv_intelli_switch).performClick();
        assertEquals(View.INVISIBLE, add.getVisibility());
    }

    @Test
    public void firstUseTipsShowOnceAndOffStopsTheService() throws Exception {
        // The service is enabled before switching on, so the switch only stores the setting and
        // shows the first-use tips.
        SettingsHost.enableIntelliService();

        intelli.findViewById(R.id.iv_intelli_switch).performClick();
        assertTrue(SettingManager.getInstance().isOpenIntelliRecord());
        // the service is enabled, so the accessibility settings are not opened
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(View.VISIBLE, intelli.findViewById(R.id.rl_first_tips).getVisibility());
        // Tapping tip 1 leads to tip 3, and tapping tip 3 hides the whole tips panel.
        intelli.findViewById(R.id.tv_tip1).performClick();
        assertEquals(View.VISIBLE, intelli.findViewById(R.id.tv_tip3).getVisibility());
        intelli.findViewById(R.id.tv_tip3).performClick();
        assertEquals(View.GONE, intelli.findViewById(R.id.rl_first_tips).getVisibility());

        // Switching off clears the setting and stops IntelliRecordService. The shadow application
        // records that stop as the next stopped service.
        intelli.findViewById(R.id.iv_intelli_switch).performClick();
        assertEquals("Off", text(intelli, R.id.tv_intelli_state));
        assertFalse(SettingManager.getInstance().isOpenIntelliRecord());
        Intent stopped = shadowOf(Host.app()).getNextStoppedService();
        assertEquals(IntelliRecordService.class.getName(), stopped.getComponent().getClassName());

        // Switching on a second time does not bring the tips back.
        intelli.findViewById(R.id.iv_intelli_switch).performClick();
        assertEquals(View.GONE, intelli.findViewById(R.id.rl_first_tips).getVisibility());
    }

    @Test
    public void accessibilityLinkOpensTheSystemSettings() throws Exception {
        // The permission link opens the system accessibility settings, not an app activity, so
        // next() is null.
        intelli.findViewById(R.id.tv_permission_setting).performClick();

        assertNull(SettingsHost.next());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, SettingsHost.systemScreen.getAction());
    }
}

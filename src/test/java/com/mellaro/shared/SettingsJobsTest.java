/*
 * Drives the Settings tab. Two switches must keep their values after the Setting singleton is
 * dropped. The subnet editor accepts, lists and removes subnets and refuses malformed ones. Two
 * rows open their links through ACTION_VIEW intents.
 */
package com.mellaro.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mellaro.shared.configuration.Setting;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Settings tab: jobs 20 (kept settings), 22 (subnets) and 24 (links) of shared/jobs.md. */
public class SettingsJobsTest extends AppTestBase {

    @Test
    public void keyboardLayoutAndRenderModeAreKeptAcrossLaunches() {
        launch();
        ui.tab(R.id.navigation_settings);
        // Values are set directly before the clicks so each switch moves from a known start:
        // layout 105 to 106, render mode 0 to 1.
        Setting.instance().keyboardType = 105;
        Setting.instance().renderMode = 0;
        ui.click(R.id.sw_kb_layout);
        ui.click(R.id.sw_render);
        assertEquals("106", ((TextView) ui.find(R.id.text_kb_layout)).getText().toString());
        // Clearing the singleton makes the next instance() load again, so the values checked are
        // the saved ones.
        ReflectionHelpers.setStaticField(Setting.class, "_instance", null);
        assertEquals(106, Setting.instance().keyboardType);
        assertEquals(1, Setting.instance().renderMode);
    }

    @Test
    public void subnetsAreAddedAndRemovedAndMalformedOnesRefused() {
        launch();
        ui.tab(R.id.navigation_settings);
        ui.click(R.id.ll_subnet);
        ui.run(400);
        ui.type(R.id.txt_subnet, "192.168.7");
        ui.click(R.id.button_add);
        ui.type(R.id.txt_subnet, "192.168.7.1");
        ui.click(R.id.button_add);
        ui.type(R.id.txt_subnet, "300.1.2");
        ui.click(R.id.button_add);
        // Only 192.168.7 is kept, stored with the first octet in the low byte: 192 | 168<<8 |
        // 7<<16; the four-part address and 300.1.2 are refused.
        assertEquals(Arrays.asList(7 << 16 | 168 << 8 | 192), Setting.instance().subnets);
        ListView list = (ListView) ui.find(R.id.list_view);
        assertEquals("192.168.7.*", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        // Clicking the row asks to remove it, and OK confirms.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ui.run(200);
        ui.click(R.id.dlg_ok);
        assertTrue(Setting.instance().subnets.isEmpty());

        // back on the Settings tab, its rows take taps again
        ui.click(R.id.button_back);
        ui.run(500);
        String fps = text(R.id.text_fps);
        ui.touch(R.id.sw_fps);
        // The fps text must change after a touch on its switch, showing the tab takes input again
        // once the subnet screen has closed.
        assertNotEquals(fps, text(R.id.text_fps));
    }

    @Test
    public void privacyPolicyAndHelpOpenTheBrowser() {
        MainActivity activity = launch();
        ui.tab(R.id.navigation_settings);
        ui.click(R.id.ll_privacy_policy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        // Each link row must start a VIEW intent carrying its own address; for the help row only
        // the address is compared.
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.vendor.example/policies/privacy-policy", privacy.getDataString());
        ui.click(R.id.help_03);
        assertEquals("https://youtu.be/SCkXacTeQsw", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}

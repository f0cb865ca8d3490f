/*
 * Exercises the Connectivity tab's device status, network list, device settings, HID speed,
 * reboot, factory reset and WireGuard rows, the hidden diagnostics on the settings tab, and a few
 * QSCtl calls made directly. Most tests start from configure, then check both the screen and what
 * the FakeDevice recorded, such as its control lines or changed fields. The helpers reach views in
 * the screen shown over the tab or inside a dialog of a given class. pull fires a
 * SwipeRefreshLayout's listener without a gesture.
 */
package com.mellaro.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.APBridgingDialog;
import com.mellaro.shared.dialog.SingleInputDialog;
import com.mellaro.shared.stream.StreamClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Connectivity tab and the diagnostics: jobs 12 to 15, 17 to 19, 23 and 32 of shared/jobs.md. */
public class ConnectivityJobsTest extends AppTestBase {

    /** Streams from Lab PC first, so that connecting no longer switches tabs, then picks the device. */
    private void configure(String title) {
        launch();
        connect("Lab PC", StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);
        // Gives the UI 300 ms after the stream is up before switching tabs.
        ui.run(300);
        ui.tab(R.id.navigation_connectivity);
        ui.pickDevice(title);
    }

    private void waitText(int id, String expected) {
        // Polls until the TextView's text equals the expected string, and uses that string as the
        // failure label.
        waitFor(expected, () -> expected.equals(text(id)));
    }

    /** A view of the screen shown over the tab. */
    private View child(int id) {
        return ui.find(R.id.child_view).findViewById(id);
    }

    private static void pull(View swipe) {
        // Reads the listener from SwipeRefreshLayout's private mListener field by reflection and
        // calls onRefresh, the same callback a pull ends in.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    /** A view of the shown dialog of that class. */
    private View inDialog(Class<?> type, int id) {
        // Returns the view from the first shown dialog of that class. When none is shown the test
        // fails instead of getting null.
        for (DialogFragment dialog : ui.dialogs()) {
            if (type.isInstance(dialog)) {
                return dialog.getView().findViewById(id);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The changed name and bridged address show only after the pull re-reads the device: both the
     * title and the link status must change.
     */
    @Test
    public void pickedDeviceShowsItsStatusAndAPullRefreshesIt() {
        configure("Lab PC");
        waitText(R.id.text_device, "Lab PC");
        assertEquals(UiUtils.getString(R.string.not_connected), text(R.id.text_subtitle21));
        lab.name = "Lab PC 2";
        lab.bridgedIp = "192.168.50.3";
        pull(ui.find(R.id.refresh_ctrl));
        waitText(R.id.text_device, "Lab PC 2");
        assertEquals(UiUtils.getString(R.string.connected), text(R.id.text_subtitle21));
    }

    /**
     * A wrong passcode is saved first. getDeviceInfo runs on a separate thread while the test
     * answers the passcode dialog.
     */
    @Test
    public void wrongSavedPasscodeAsksOnceAndTheAnswerCarriesTheCommand() {
        launch();
        Setting.instance().currentDevice.id = office.id;
        Setting.saveCredential(office.id, "0000");
        QSCtl.instance().prepareWiFiMessageSender(office.ip);
        // A one-element array holds the lambda's result, because a local variable captured by a
        // lambda cannot be reassigned.
        DeviceInfo[] read = new DeviceInfo[1];
        new Thread(() -> read[0] = QSCtl.instance().getDeviceInfo()).start();
        waitFor("passcode dialog", () -> ui.dialogs().stream().anyMatch(d -> d instanceof SingleInputDialog));
        SingleInputDialog dialog = (SingleInputDialog) ui.dialogs().get(0);
        dialog.dlg_input.setText("1234");
        dialog.getView().findViewById(R.id.dlg_ok).performClick();
        waitFor("device info read", () -> read[0] != null);
        assertEquals("Office PC", read[0].title);
        assertEquals("1234", read[0].passcode);
        // Only two control lines reach the device in all.
        assertEquals(2, office.controlLines().size());
    }

    @Test
    public void networksAreListedRescannedJoinedAndForgotten() throws Exception {
        configure("Lab PC");
        waitText(R.id.text_device, "Lab PC");
        ui.click(R.id.ll_step2);
        ui.run(500);
        ListView list = (ListView) ui.find(R.id.list_ap);
        // The device offers four networks, and the first row must be the home network.
        waitFor("networks listed", () -> list.getAdapter().getCount() == 4);
        assertEquals("Home Network", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_name)).getText().toString());

        pull(child(R.id.refresh_ctrl));
        // A pull must send scan_network and then fetch the list a second time.
        waitFor("rescanned", () -> lab.controlLines().stream().anyMatch(l -> l.startsWith("scan_network")));
        waitFor("listed again", () -> lab.controlLines().stream().filter(l -> l.startsWith("get wlan_ap_list")).count() == 2);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ui.run(300);
        Class<?> bridging = APBridgingDialog.class;
        ((EditText) inDialog(bridging, R.id.dlg_ap_password)).setText("homepass1");
        // Ticking static IP reveals the address, mask and gateway fields.
        inDialog(bridging, R.id.dlg_ap_check_static_ip).performClick();
        ((EditText) inDialog(bridging, R.id.dlg_ap_ip)).setText("192.168.50.77");
        ((EditText) inDialog(bridging, R.id.dlg_ap_mask)).setText("255.255.255.0");
        ((EditText) inDialog(bridging, R.id.dlg_ap_gateway)).setText("192.168.50.300");
        // An octet of 300 is out of range, so saving is refused and the invalid-address hint stays
        // in the dialog.
        inDialog(bridging, R.id.dlg_ok).performClick();
        assertEquals(UiUtils.getString(R.string.invalid_ip_address), ((TextView) inDialog(bridging, R.id.text_hint)).getText().toString());
        ((EditText) inDialog(bridging, R.id.dlg_ap_gateway)).setText("192.168.50.1");
        inDialog(bridging, R.id.dlg_ok).performClick();
        // The device must take the static address typed in the dialog.
        waitFor("joined with a static address", () -> "192.168.50.77".equals(lab.bridgedIp));

        // Called directly with no static address, the join gives the device its default bridged
        // address, and removing the network sets it to 0.0.0.0.
        QSCtl.instance().prepareWiFiMessageSender(lab.ip);
        com.mellaro.shared.configuration.AccessPoint home = QSCtl.instance().getAPList("").get(0);
        home.password = "homepass1";
        assertTrue(QSCtl.instance().connectAccessPoint("", home));
        assertEquals("192.168.50.3", lab.bridgedIp);
        assertTrue(QSCtl.instance().removeAccessPoint("", home));
        assertEquals("0.0.0.0", lab.bridgedIp);

        // the network the device is on leads the list, even when a stronger one came first
        com.mellaro.shared.configuration.AccessPoint joined = new com.mellaro.shared.configuration.AccessPoint();
        joined.connected = true;
        joined.signal = 20;
        com.mellaro.shared.configuration.AccessPoint stronger = new com.mellaro.shared.configuration.AccessPoint();
        stronger.signal = 94;
        List<com.mellaro.shared.configuration.AccessPoint> aps = new ArrayList<>(List.of(joined, stronger));
        // AccessPoint's natural order puts the connected network first whatever the signal, here
        // 20 against 94.
        Collections.sort(aps);
        assertSame(joined, aps.get(0));
    }

    private void openDeviceSettings() {
        configure("Lab PC");
        waitText(R.id.text_device, "Lab PC");
        ui.click(R.id.ll_step3);
        waitText(R.id.text_name, "Lab PC");
    }

    /**
     * Checks run in this order: an empty name is refused, then a two-digit passcode is refused,
     * while an empty passcode is accepted. The WOL MAC is typed with dashes and stored with
     * colons.
     */
    @Test
    public void deviceSettingsAreCheckedSavedAndReadBack() {
        openDeviceSettings();
        ui.type(R.id.text_name, "");
        ui.click(R.id.button_save);
        assertNotNull(dialogSaying(R.string.device_name_is_empty));
        ui.type(R.id.text_name, "Lab PC Renamed");
        ui.type(R.id.text_device_passcode, "12");
        ui.click(R.id.button_save);
        assertNotNull(dialogSaying(R.string.passcode_length_is_invalid));
        ui.type(R.id.text_device_passcode, "");
        ui.type(R.id.text_wol_mac, "00-11-22-33-44-55");
        ui.click(R.id.button_save);
        waitFor("saved", () -> "Lab PC Renamed".equals(lab.name));
        assertEquals("00:11:22:33:44:55", lab.wolMac);

        // a new name asks for a reboot; confirming goes back to the tab, which reads the device again
        confirm(R.string.device_settings_are_saved_and_reboot);
        waitText(R.id.text_device, "Lab PC Renamed");
    }

    @Test
    public void saveWithoutARebootWorthyChangeSaysSo() {
        openDeviceSettings();
        ui.type(R.id.text_wol_port, "7");
        ui.click(R.id.button_save);
        // A port change alone saves and shows the plain saved message, not the reboot one.
        waitFor("saved", () -> lab.wolPort == 7);
        confirm(R.string.device_settings_are_saved);

        // a device that has gone away saves nothing, and the user is told so
        lab.close();
        ui.type(R.id.text_wol_port, "8");
        ui.click(R.id.button_save);
        waitFor("told of the failure", () -> dialogSaying(R.string.failed_to_save_device_settings) != null);
        // After the failure the plain success dialog must not appear as well.
        assertNull(dialogSaying(R.string.device_settings_are_saved));
    }

    @Test
    public void hidSpeedRebootFactoryResetAndWireguardReachTheDevice() {
        configure("Lab PC");
        waitText(R.id.text_device, "Lab PC");
        ui.click(R.id.ll_step4);
        // The confirmation text is the HID switch message formatted with the current and target
        // speeds. After confirming, the device's hidSpeed becomes 0.
        confirm(String.format(UiUtils.getString(R.string.switch_hid_mode_dialog2), "USB 2.0", "USB 1.1", "USB 1.1"));
        waitFor("USB 1.1", () -> lab.hidSpeed == 0);
        // the switch re-reads an emptied device, so the tab loses it: pick it again
        ui.run(1000);
        ui.pickDevice("Lab PC");
        waitText(R.id.text_device, "Lab PC");

        ui.click(R.id.ll_step8);
        confirm(R.string.are_you_sure_you_want_to_reboot_device);
        // Each confirmed action raises the device's counter by exactly one.
        waitFor("rebooted", () -> lab.reboots == 1);

        ui.click(R.id.ll_step7);
        confirm(R.string.are_you_sure_you_want_to_reset_factory);
        waitFor("reset", () -> lab.factoryResets == 1);
        // After the reset the tab shows the device under MV100.
        waitText(R.id.text_device, "MV100");

        ui.click(R.id.ll_step6);
        ui.run(500);
        // the QR button asks for the camera, then starts it
        shadowOf(ui.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ui.click(R.id.iv_camera);
        assertTrue(Arrays.asList(shadowOf(ui.activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        shadowOf(ui.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ui.click(R.id.iv_camera);
        SurfaceView preview = (SurfaceView) ui.find(R.id.surface_view);
        // The preview's surface callbacks are fired by hand through the shadow's fake holder, so
        // the camera start path runs.
        shadowOf(preview).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(preview.getHolder()));
        assertEquals(View.VISIBLE, ui.find(R.id.button_stop).getVisibility());
        ui.type(R.id.text_wireguard_config, "[Interface]\nPrivateKey = a\n[Peer]\nEndpoint = 127.0.0.9:51820");
        ui.click(R.id.button_save);
        waitFor("set", () -> lab.wireguardConfig.contains("[Peer]"));
        // A config with a peer is sent to the device and confirmed. Saving an empty config shows a
        // tip first, and confirming it clears the device's config.
        confirm(R.string.suceeded_to_setup_wireguard);
        ui.type(R.id.text_wireguard_config, "");
        ui.click(R.id.button_save);
        confirm(R.string.disable_wireguard_tip);
        waitFor("disabled", () -> lab.wireguardConfig.isEmpty());
    }

    private Intent sharedIntent() {
        // The next started activity is the share chooser, and the intent it wraps is returned;
        // null means nothing was started yet.
        Intent chooser = shadowOf(ui.activity).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void diagnosticsShareTheNetworkDumpAndTheVideoFigures() throws Exception {
        configure("Lab PC");
        waitText(R.id.text_device, "Lab PC");
        ui.tab(R.id.navigation_settings);
        // Eight taps on the settings title reveal the diagnostics section.
        for (int i = 0; i < 8; i++) {
            ui.click(R.id.text_title);
        }
        assertEquals(View.VISIBLE, ui.find(R.id.ll_diagnostics).getVisibility());

        ui.click(R.id.ll_collect_network);
        Intent[] shared = new Intent[1];
        // Collecting the network dump can take longer, hence the 20000 ms wait. The shared file
        // must hold exactly the device's dump text.
        assertTrue(ui.waitFor(() -> (shared[0] = sharedIntent()) != null, 20000));
        assertTrue(lab.controlLines().stream().anyMatch(l -> l.startsWith("dump_network")));
        File dump = new File(Setting.instance().getTemporaryDir(), "network.info");
        assertEquals(lab.dumpText(), new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8));
        assertTrue(shared[0].getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("network.info"));

        ui.click(R.id.ll_collect_video);
        assertTrue(ui.waitFor(() -> (shared[0] = sharedIntent()) != null, 5000));
        assertTrue(shared[0].getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("video.info"));
        String figures = new String(Files.readAllBytes(new File(Setting.instance().getTemporaryDir(), "video.info").toPath()));
        // The video figures file must begin with the device's id.
        assertTrue(figures, figures.startsWith("device=" + lab.id));
    }

    @Test
    public void checkConnectivityAsksTheAddressAndAddsTheDevice() {
        launch();
        DeviceInfo probe = new DeviceInfo();
        probe.id = lab.id;
        probe.ip = lab.ip;
        // Only the id and the address are given. The device must then be added to the saved list
        // with the title it reports.
        QSCtl.instance().checkConnectivity(probe);
        waitFor("added", () -> Setting.instance().devices.stream().anyMatch(d -> "Lab PC".equals(d.title) && lab.ip.equals(d.ip)));
    }
}

/*
 * Exercises the device over Bluetooth, Wi-Fi hotspots and USB capture hardware. DeviceRadio
 * exposes a FakeDevice as a Bluetooth device to the launched activity, so tests can list it,
 * configure it and drop its link. joinHotspot opens NetworkManager.showNetworks, picks a device
 * and reads back the network WifiManager saved. The USB test plugs in two UsbCaptureDevice ids in
 * turn and compares the logged operations once permission is granted through WiredStreamClient's
 * pending intent.
 */
package com.mellaro.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.net.wifi.WifiManager;

import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.dialog.DeviceListDialog;
import com.mellaro.shared.dialog.WiFiDirectDialog;
import com.mellaro.shared.stream.WiredStreamClient;
import com.mellaro.stubs.DeviceRadio;
import com.mellaro.stubs.FakeDevice;
import com.mellaro.stubs.UsbCaptureDevice;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The device over Bluetooth and USB: jobs 1 and 12 over Bluetooth, 29 and 31 of shared/jobs.md. */
public class RadioJobsTest extends AppTestBase {

    /** Connectivity tab: picks the device heard over Bluetooth (no subnet is scanned). */
    private DeviceRadio configureOverBluetooth() throws Exception {
        MainActivity activity = launch();
        // The radio is created after launch because it takes the activity.
        DeviceRadio radio = new DeviceRadio(lab, activity);
        ui.tab(R.id.navigation_connectivity);
        ui.pickDevice("Lab PC");
        // The device text filling in with the lab's name shows that its status was read over
        // Bluetooth.
        waitFor("read over Bluetooth", () -> "Lab PC".equals(text(R.id.text_device)));
        return radio;
    }

    @Test
    public void deviceHeardOverBluetoothIsListed() throws Exception {
        MainActivity activity = launch();
        DeviceRadio radio = new DeviceRadio(lab, activity);
        // a device that advertises no name is listed too
        FakeDevice den = device(new FakeDevice("127.0.0.4", "5a0000000004", "Den PC", null, false));
        // Clears the second device's Bluetooth name, so listing has to cope with a null name.
        shadowOf(new DeviceRadio(den, activity).bluetoothDevice).setName(null);
        ui.click(R.id.button_list);
        waitFor("listed", () -> ui.position("Lab PC") >= 0);
        // The Bluetooth address must equal the lab's access point BSSID in upper case.
        assertEquals(radio.bluetoothDevice.getAddress(), lab.apBssid().toUpperCase());
        DeviceListDialog list = (DeviceListDialog) ui.dialogs().get(0);
        // Reads the dialog's private _devices list and matches the nameless device by a
        // lower-cased id prefix, since it cannot be found by a name.
        waitFor("nameless listed", () -> ((List<DeviceInfo>) ReflectionHelpers.getField(list, "_devices")).stream().anyMatch(d -> d.id.toLowerCase().startsWith(den.id)));
    }

    @Test
    public void bluetoothLeftOffIsAskedForOnce() throws Exception {
        MainActivity activity = launch();
        new DeviceRadio(lab, activity);
        // Bluetooth is off before the list is opened, which must start the system's enable
        // request.
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        ui.click(R.id.button_list);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // the user declines and comes back to the list
        controller.pause().resume();
        ui.run(200);
        // After the pause and resume, no second request may be started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void statusIsReadAndASettingSavedOverBluetooth() throws Exception {
        configureOverBluetooth();
        // The first control line must be the device_info request.
        assertTrue(lab.controlLines().get(0).startsWith("get device_info"));
        ui.click(R.id.ll_step4);
        // Confirms the dialog whose text is that format resource with USB 2.0 and USB 1.1 filled
        // in; the lab's hidSpeed must then become 0.
        confirm(String.format(UiUtils.getString(R.string.switch_hid_mode_dialog2), "USB 2.0", "USB 1.1", "USB 1.1"));
        waitFor("switched over Bluetooth", () -> lab.hidSpeed == 0);
    }

    @Test
    public void droppedBluetoothLinkOpensNoSettings() throws Exception {
        DeviceRadio radio = configureOverBluetooth();
        radio.drop();
        ui.click(R.id.ll_step3);
        // With the link dropped, tapping step 3 must leave the child view not visible.
        assertNotEquals(View.VISIBLE, ui.find(R.id.child_view).getVisibility());
    }

    /** Picks the device in showNetworks' list and returns the hotspot password it joined with. */
    private WifiConfiguration joinHotspot(String title) {
        new NetworkManager().showNetworks(ui.activity.getSupportFragmentManager());
        // Gives the network list 300 ms of UI time before picking from it.
        ui.run(300);
        ui.pickListed(title);
        WifiManager wifi = (WifiManager) ui.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Configured SSIDs are kept in double quotes, so the title is quoted before matching.
        String ssid = "\"" + title + "\"";
        waitFor("joined " + title, () -> wifi.getConfiguredNetworks().stream().anyMatch(c -> ssid.equals(c.SSID)));
        waitFor("dialog closed", () -> ui.dialogs().stream().noneMatch(d -> d instanceof WiFiDirectDialog));
        return wifi.getConfiguredNetworks().stream().filter(c -> ssid.equals(c.SSID)).findFirst().get();
    }

    @Test
    public void showNetworksJoinsTheHotspotOfThePickedDevice() throws Exception {
        FakeDevice den = device(new FakeDevice("127.0.0.4", "5a0000000004", "Den PC", null, false));
        den.hotspotPassword = "den-hotspot";
        MainActivity activity = launch();
        new DeviceRadio(lab, activity);
        new DeviceRadio(den, activity);
        WifiConfiguration labHotspot = joinHotspot("Lab PC");
        // The lab's hotspot is joined with "12345678" in quotes as its key and with the lab's
        // BSSID; the second device uses its own password.
        assertEquals("\"12345678\"", labHotspot.preSharedKey);
        assertEquals(lab.apBssid(), labHotspot.BSSID);
        assertEquals("\"den-hotspot\"", joinHotspot("Den PC").preSharedKey);
    }

    @Test
    public void usbCaptureDeviceIsSwitchedAndOpenedOncePermitted() {
        launch();
        // Calls instance() first so the client exists and its private permission intent can be
        // read.
        WiredStreamClient.instance();
        PendingIntent permission = ReflectionHelpers.getField(WiredStreamClient.instance(), "mPermissionIntent");

        UsbCaptureDevice switcher = new UsbCaptureDevice(0x168);
        switcher.plugIn(ui.activity);
        ui.run(200);
        // Plugging in alone does nothing: the log stays empty until permission is granted.
        assertTrue(UsbCaptureDevice.log().isEmpty());
        switcher.grant(ui.activity, permission);
        waitFor("switched", () -> UsbCaptureDevice.log().contains("close"));
        // The switcher's whole log, in order: a claim, one control transfer, a release and a
        // close.
        assertEquals(List.of("claim 2", "control 21 09 030c 0002", "release 2", "close"), UsbCaptureDevice.log());

        UsbCaptureDevice capture = new UsbCaptureDevice(0x169);
        capture.plugIn(ui.activity);
        capture.grant(ui.activity, permission);
        waitFor("opened", () -> UsbCaptureDevice.log().contains("bulk out 010100000000"));
        // The log now holds only the capture device's three operations, none left over from the
        // switcher.
        assertEquals(List.of("claim 0", "control 40 51 0004 0053", "bulk out 010100000000"), UsbCaptureDevice.log());
    }
}

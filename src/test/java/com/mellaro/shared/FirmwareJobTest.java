/*
 * Drives the firmware update flow from the Settings tab against a FirmwareServer that offers one
 * newer build, while the lab device reports an older or equal build. Each test creates server
 * before anything can fail, either in checkWithDeviceAt or in its own copy of those steps, so the
 * @After hook always has one to close. Tests then set server flags such as lengthless or tampered
 * and answer the prompts through confirm. They check the device's build, the image file kept in
 * the data directory, the control lines and the dialogs shown.
 */
package com.mellaro.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.stubs.FirmwareServer;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 21: check, download, verify and upload firmware against the firmware server stand-in. */
public class FirmwareJobTest extends AppTestBase {
    /**
     * The build the server offers: 250101090000 is above the 241201120000 the device starts with
     * in three tests, so the new-firmware prompt follows; a device already at this build is told
     * it is up to date.
     */
    private static final long NEW_BUILD = 250101090000L;
    private FirmwareServer server;

    @After
    public void stopServer() {
        // Every test assigns server as an early step, so it is set here whenever a test got that
        // far.
        server.close();
    }

    private void checkWithDeviceAt(long deviceBuild) throws Exception {
        server = new FirmwareServer(NEW_BUILD);
        // The device's reported build is what the check compares with NEW_BUILD, so it is set
        // before launch and connect.
        lab.build = deviceBuild;
        launch();
        connect("Lab PC", StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);
        ui.tab(R.id.navigation_settings);
        ui.click(R.id.ll_check_update);
    }

    @Test
    public void newerFirmwareIsDownloadedVerifiedAndTakenByTheDevice() throws Exception {
        checkWithDeviceAt(241201120000L);
        // the image comes without a length and is read to its end
        server.lengthless = true;
        confirm(R.string.new_fw_is_available);
        confirm(R.string.fw_is_downloaded_and_update_now);
        // The upload counts as taken once the device's build turns into NEW_BUILD, waited for up
        // to 15 seconds.
        assertTrue(ui.waitFor(() -> lab.build == NEW_BUILD, 15000));
        assertTrue(lab.lastUploadAccepted);
        waitFor(UiUtils.getString(R.string.updating_firmware_message), () -> dialogSaying(R.string.updating_firmware_message) != null);
    }

    @Test
    public void tamperedImageFailsVerificationAndIsDeleted() throws Exception {
        checkWithDeviceAt(241201120000L);
        server.tampered = true;
        confirm(R.string.new_fw_is_available);
        confirm(R.string.fw_is_downloaded_and_update_now);
        waitFor(UiUtils.getString(R.string.firmware_verification_failed), () -> dialogSaying(R.string.firmware_verification_failed) != null);
        // The rejected image must be gone from the data directory, and the device keeps its old
        // build.
        assertFalse(new File(Setting.getDataDir(), "fw.img").exists());
        assertEquals(241201120000L, lab.build);
        // the failure can be closed
        dialogSaying(R.string.firmware_verification_failed).getView().findViewById(R.id.dlg_cancel).performClick();
        // Runs 200 ms of UI so the dismissal has taken effect before checking that no such dialog
        // is left.
        ui.run(200);
        assertNull(dialogSaying(R.string.firmware_verification_failed));
    }

    @Test
    public void imageKeptFromAnEarlierDownloadIsTakenOnceAcrossAResume() throws Exception {
        server = new FirmwareServer(NEW_BUILD);
        launch();
        // An image and its info file already sit in the data directory before connecting, so only
        // the new-firmware prompt is confirmed and no download prompt is answered.
        Files.write(new File(Setting.getDataDir(), "fw.img").toPath(), server.image());
        Files.write(new File(Setting.getDataDir(), "fw.info").toPath(), server.info().getBytes(StandardCharsets.UTF_8));
        lab.build = 241201120000L;
        connect("Lab PC", StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);
        ui.tab(R.id.navigation_settings);
        ui.click(R.id.ll_check_update);
        confirm(R.string.new_fw_is_available);
        // the user leaves the app and comes back while the device takes the image
        controller.pause().resume();
        assertTrue(ui.waitFor(() -> lab.build == NEW_BUILD, 15000));
        // An extra second of UI time, so that a repeated upload started by the resume would show
        // up in the control lines.
        ui.run(1000);
        // Exactly one update_firmware control line: the pause and resume must not send the image a
        // second time.
        assertEquals(1, lab.controlLines().stream().filter(l -> l.startsWith("update_firmware")).count());
    }

    @Test
    public void upToDateDeviceIsToldSo() throws Exception {
        checkWithDeviceAt(NEW_BUILD);
        waitFor(UiUtils.getString(R.string.the_firmware_is_up_to_date), () -> dialogSaying(R.string.the_firmware_is_up_to_date) != null);
    }
}

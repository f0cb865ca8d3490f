package com.mellaro.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.stubs.FirmwareServer;

import org.junit.After;
import org.junit.Test;

import java.io.File;

/** Job 21: check, download, verify and upload firmware against the firmware server stand-in. */
public class FirmwareJobTest extends AppTestBase {
    private static final long NEW_BUILD = 250101090000L;
    private FirmwareServer server;

    @After
    public void stopServer() {
        server.close();
    }

    private DialogFragment saying(int messageId) {
        String message = UiUtils.getString(messageId);
        for (DialogFragment d : ui.dialogs()) {
            TextView text = d.getView() == null ? null : d.getView().findViewById(R.id.dlg_message);
            if (text != null && message.contentEquals(text.getText())) {
                return d;
            }
        }
        return null;
    }

    private void waitAndConfirm(int messageId) {
        waitFor(messageId);
        saying(messageId).getView().findViewById(R.id.dlg_ok).performClick();
        ui.run(200);
    }

    private void waitFor(int messageId) {
        assertTrue(UiUtils.getString(messageId), ui.waitFor(() -> saying(messageId) != null, 15000));
    }

    private void checkWithDeviceAt(long deviceBuild) throws Exception {
        server = new FirmwareServer(NEW_BUILD);
        lab.build = deviceBuild;
        launch();
        connect("Lab PC", StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);
        ui.tab(R.id.navigation_settings);
        ui.click(R.id.ll_check_update);
    }

    @Test
    public void newerFirmwareIsDownloadedVerifiedAndTakenByTheDevice() throws Exception {
        checkWithDeviceAt(241201120000L);
        waitAndConfirm(R.string.new_fw_is_available);
        waitAndConfirm(R.string.fw_is_downloaded_and_update_now);
        assertTrue(ui.waitFor(() -> lab.build == NEW_BUILD, 15000));
        assertTrue(lab.lastUploadAccepted);
        waitFor(R.string.updating_firmware_message);
    }

    @Test
    public void tamperedImageFailsVerificationAndIsDeleted() throws Exception {
        checkWithDeviceAt(241201120000L);
        server.tampered = true;
        waitAndConfirm(R.string.new_fw_is_available);
        waitAndConfirm(R.string.fw_is_downloaded_and_update_now);
        waitFor(R.string.firmware_verification_failed);
        assertFalse(new File(Setting.getDataDir(), "fw.img").exists());
        assertEquals(241201120000L, lab.build);
    }

    @Test
    public void upToDateDeviceIsToldSo() throws Exception {
        checkWithDeviceAt(NEW_BUILD);
        waitFor(R.string.the_firmware_is_up_to_date);
    }
}

/*
 * Downloads a firmware image into the app data directory, checks it against the MD5 in a stored
 * info line, and uploads it to the current device over a socket while a progress dialog shows each
 * stage. The singleton opens the work: downloadFirmware writes the info line to fw.info and shows
 * the dialog in download mode, and upgradeFirmware shows it in update mode. The dialog runs each
 * job on a single-thread executor and posts every UI change back to the main looper through a
 * Handler. The static firmwareInfo and firmware fields are shared between verifyFirmware and the
 * upload loop, so the upload relies on verifyFirmware having filled firmware first. A finished
 * download can switch the dialog to type 2, where pressing confirm starts the update.
 */
package com.mellaro.shared.configuration;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.mellaro.shared.ByteUtils;
import com.mellaro.shared.R;
import com.mellaro.shared.Utils;
import com.mellaro.shared.dialog.ProgressDialog;
import com.mellaro.shared.stream.StreamClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the firmware state that the static verify step and the dialog's upload loop share;
 * instance() gives the one object used to open the dialogs.
 */
public class PackageManager {
    /**
     * Info line in the form size|md5hex, set by downloadFirmware or read back from fw.info by
     * verifyFirmware.
     */
    public static String firmwareInfo = null;
    /**
     * Image bytes loaded by verifyFirmware; the upload loop reads them afterwards, so this stays
     * null until a verify has read fw.img.
     */
    private static byte[] firmware = null;

    private static PackageManager _instance = null;

    private boolean downloading = false;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PackageManager instance() {
        if (_instance == null) {
            _instance = new PackageManager();
        }

        return _instance;
    }

    private PackageManager() {
    }

    /**
     * Returns the size from the info line when the MD5 of fw.img matches the hex digest stored
     * there, else 0. The computed digest is written into digest, which must hold at least 16
     * bytes. Whenever the result is not a match, including a missing file or a malformed info
     * line, both files are deleted.
     */
    public static long verifyFirmware(byte[] digest) {
        boolean result = false;
        String psInfo = Setting.getDataDir() + "/fw.info";
        String psImage = Setting.getDataDir() + "/fw.img";
        InputStream is = null;
        try {
            File fil = new File(psInfo);

            if (fil.exists()) {
                fil = new File(psImage);
                if (fil.exists()) {
                    is = new FileInputStream(psInfo);
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    firmwareInfo = br.readLine();
                    br.close();
                    is.close();

                    is = new FileInputStream(psImage);
                    // Reuses the existing buffer when the length is unchanged, so repeated
                    // verifies of the same image do not reallocate.
                    if (firmware == null || firmware.length != is.available()) {
                        firmware = new byte[is.available()];
                    }
                    is.read(firmware);
                    is.close();

                    // The info line splits on '|': a line '1048576|<32 hex digits>' gives size
                    // 1048576 and the MD5 text. A line with no '|' throws and lands in the catch,
                    // so the files are deleted.
                    String[] details = firmwareInfo.split("\\|");
                    long size = Long.parseLong(details[0]);
                    String MD5 = details[1];
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte[] b = md.digest(firmware);

                    // hand the computed digest back to the caller
                    ByteUtils.copyBytes(digest, 0, b, 0, b.length);
                    // Only a 32-character hex string can match; any other length leaves result
                    // false.
                    if (MD5.length() == 32) {
                        b = Utils.hexToBytes(MD5);
                        result = true;
                        // Compares the expected bytes with the digest just computed; the first
                        // mismatch stops the loop.
                        for (int i = 0; i < b.length; i++) {
                            if (b[i] != digest[i]) {
                                result = false;
                                break;
                            }
                        }
                    }

                    if (result) {
                        return size;
                    }
                }
            }

        } catch (Exception e) {
        } finally {
            // the downloaded files are kept only when they verified
            if (!result) {
                try {
                    if (is != null)
                        is.close();
                } catch (Exception e) {
                }

                File fil = new File(psInfo);
                if (fil.exists()) {
                    fil.delete();
                }

                fil = new File(psImage);
                if (fil.exists()) {
                    fil.delete();
                }
            }
        }

        // Reached on every failure path; callers test for 0 to detect failure.
        return 0;
    }

    /**
     * Opens the dialog in update mode (type 1), which verifies fw.img and uploads it straight
     * away.
     */
    public void upgradeFirmware() {
        UpgradeDialog dlg = new UpgradeDialog();
        dlg.type = 1;
        dlg.show(Setting.getActivity().getSupportFragmentManager(), "com.mellaro.updatefw");
    }

    /**
     * Replaces fw.info with the given line, then opens the dialog in download mode (type 0) to
     * fetch the image. A write error is swallowed, so firmwareInfo is still set and the download
     * still starts.
     */
    public void downloadFirmware(String line) {
        String psInfo = Setting.getDataDir() + "/fw.info";
        File fil = new File(psInfo);
        try {
            if (fil.exists()) {
                fil.delete();
            }
            fil.createNewFile();

            FileOutputStream fos = new FileOutputStream(psInfo, false);
            OutputStreamWriter outputWriter = new OutputStreamWriter(fos);
            outputWriter.write(line);
            outputWriter.close();
            fos.close();
        } catch (Exception e) {
        }

        firmwareInfo = line;
        UpgradeDialog dlg = new UpgradeDialog();
        dlg.type = 0;
        dlg.show(Setting.getActivity().getSupportFragmentManager(), "com.mellaro.updatefw");
    }

    /**
     * Progress dialog whose behaviour is chosen by type: 0 downloads, 1 verifies and uploads at
     * once, 2 waits for confirm and then uploads.
     */
    public static class UpgradeDialog extends ProgressDialog {
        public boolean useBuiltinFW = false;
        public int timeout;
        /**
         * Volatile because onCancel sets it on the main thread while the download worker reads it
         * between blocks.
         */
        private volatile boolean canceled = false;
        private boolean processed = false;
        public int type = 0;

        @Override
        protected View initContentView(LayoutInflater inflater) {
            View view = super.initContentView(inflater);
            // Blocks dismissal while work runs; each end state sets it back to true.
            allowDismiss = false;
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The work starts once per dialog; a later resume leaves a running one alone.
            if (processed) {
                return;
            }
            processed = true;
            if (type == 0) { // download fw
                setCancelButtonHidden(false);
                setConfirmButtonHidden(true);
                setTitle(R.string.downloading_firmware);
                downloadFirmware();
            }
            if (type == 1) { // update fw
                updateFirmware();
            }
        }

        @Override
        protected void onCancel() {
            canceled = true;
        }

        @Override
        protected void onConfirm(Object data) {
            super.onConfirm(data);
            // Type 2 is set after a download finishes while the stream is connected, so confirm
            // here starts the upload.
            if (type == 2) {
                updateFirmware();
            }
        }

        private void updateFirmware() {
            // Clears any cancel left from the download that led to a type 2 confirm.
            canceled = false;
            allowDismiss = false;
            setTitle(R.string.update_firmware);
            // Without a stream connection no upload is tried; the dialog shows a retry message
            // with only confirm visible.
            if (!StreamClient.instance().isConnected()) {
                setCancelButtonHidden(true);
                setConfirmButtonHidden(false);
                allowDismiss = true;
                panel_border.setVisibility(View.GONE);
                setMessage(R.string.fw_is_downloaded_try_update_again);
                // no connection
                return;
            }
            QSCtl.instance().prepareWiFiMessageSender();
            dlg_progress.setProgress(0);
            panel_border.setVisibility(View.VISIBLE);
            setConfirmButtonHidden(true);
            setMessage(R.string.verifying_firmware);

            // A new single-thread executor per call runs the whole verify, connect and upload
            // sequence off the main thread.
            ExecutorService es = Executors.newSingleThreadExecutor();
            es.execute(() -> {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                long size = 0;
                byte[] digest = new byte[16];
                NativeSocket socket = null;
                // Keeps the device awake for the run; the finally block clears it on every return
                // and exception.
                Setting.setWake(true);
                try {
                    // Also loads firmware and fills digest, both needed for the header below.
                    size = verifyFirmware(digest);
                    if (size == 0) {
                        mainHandler.post(() -> {
                            allowDismiss = true;
                            setCancelButtonHidden(false);
                            setMessage(R.string.firmware_verification_failed);
                        });
                        return;
                    }
                    mainHandler.post(() -> {
                        setMessage(R.string.connecting_to_aurga_viewer);
                        dlg_progress.setProgress(0);
                    });

                    boolean state = QSCtl.instance().updateFirmware();
                    if (!state) {
                        mainHandler.post(() -> {
                            allowDismiss = true;
                            setCancelButtonHidden(false);
                            setMessage(R.string.failed_to_connect_to_aurga_viewer_and_try_again);
                        });
                        return;
                    }

                    mainHandler.post(() -> {
                        setMessage(R.string.starting_firmware_update_server);
                    });

                    socket = new NativeSocket();
                    // Any nonzero return from connect counts as failure.
                    int ret = socket.connect(Setting.instance().currentDevice.ip, 13579, 2000);
                    if (ret != 0) {
                        mainHandler.post(() -> {
                            allowDismiss = true;
                            setCancelButtonHidden(false);
                            setMessage(R.string.failed_to_start_firmware_update_server);
                        });
                        return;
                    }
                    mainHandler.post(() -> {
                        setMessage(R.string.uploading_fw_to_aurga_viewer);
                    });

                    // 20-byte header: image length as a 4-byte little-endian int followed by the
                    // 16-byte MD5, so a 1048576-byte image starts with bytes 00 00 10 00.
                    byte[] header = new byte[20];
                    ByteBuffer bb = ByteBuffer.wrap(header);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    bb.putInt(firmware.length);
                    bb.put(digest);

                    socket.write(header);

                    int sizeToSend = 0;
                    // Sends chunks of at most 0x10000 bytes with a 20 ms pause after each; 150000
                    // bytes go out as 65536, 65536 and 18928.
                    while (sizeToSend < firmware.length) {
                        int toSend = firmware.length - sizeToSend;
                        if (toSend > 0x10000) {
                            toSend = 0x10000;
                        }
                        socket.write(firmware, sizeToSend, toSend, 2_000);
                        Thread.sleep(20);
                        sizeToSend += toSend;
                        // Progress runs 0 to 10000; the long cast keeps sizeToSend*10000 from
                        // overflowing int once more than about 214 KB are sent. After 65536 of
                        // 150000 bytes it gives 4369.
                        int percent = (int) ((long) sizeToSend * 10000 / firmware.length);
                        mainHandler.post(() -> {
                            dlg_progress.setProgress(percent);
                        });
                    }

                    mainHandler.post(() -> {
                        setMessage(R.string.preparing_firmware);
                        dlg_progress.setProgress(0);
                    });
                    // From here fixed waits, not replies from the device, pace the remaining
                    // stages.
                    Thread.sleep(2_000);

                    socket.close();
                    mainHandler.post(() -> {
                        setMessage(R.string.updating_firmware_message);
                    });
                    // Timed progress only: 100 steps of 100 units, 800 ms apart, about 80 seconds
                    // before the finished message.
                    for (int i = 0; i < 10000; i += 100) {
                        int value = i;
                        mainHandler.post(() -> {
                            dlg_progress.setProgress(value);
                        });
                        Thread.sleep(800);
                    }
                    mainHandler.post(() -> {
                        allowDismiss = true;
                        setCancelButtonHidden(true);
                        setConfirmButtonHidden(false);
                        dlg_progress.setVisibility(View.GONE);
                        setMessage(R.string.finished_to_update_firmware);
                    });

                } catch (Exception e) {
                    // Any exception, an interrupted sleep or a socket error alike, ends in the
                    // failure message with only confirm shown.
                    mainHandler.post(() -> {
                        allowDismiss = true;
                        setCancelButtonHidden(true);
                        setConfirmButtonHidden(false);
                        dlg_progress.setVisibility(View.GONE);
                        setMessage(R.string.failed_to_update_firmware);
                    });
                } finally {
                    // Closes the socket on early returns and exceptions as well.
                    if (socket != null) {
                        socket.close();
                    }
                    Setting.setWake(false);
                }
            });
        }

        /**
         * Streams the image into fw.img with progress, checking cancel between blocks. fw.img is
         * deleted before the request and again at the end unless the download succeeded.
         */
        private void downloadFirmware() {
            ExecutorService es = Executors.newSingleThreadExecutor();
            es.execute(() -> {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    setMessage(R.string.connecting_to_fw_server);
                    dlg_progress.setProgress(0);
                });
                FileOutputStream out = null;
                InputStream in = null;
                String psImage = Setting.getDataDir() + "/fw.img";
                File fil = new File(psImage);
                if (fil.exists()) {
                    fil.delete();
                }
                // 128 KB buffer; each read asks for at most this many bytes.
                byte[] buffer = new byte[128 * 1024];
                boolean okay = false;
                Setting.setWake(true);
                try {
                    OkHttpClient client = new OkHttpClient.Builder().followRedirects(true).build();
                    Request request = new Request.Builder().url("https://updates.example/fw/latest.img").build();
                    Response response = client.newCall(request).execute();

                    if (!response.isSuccessful()) {
                        response.close();
                        allowDismiss = true;
                        mainHandler.post(() -> {
                            setMessage(R.string.unable_to_download_fw);
                        });
                        return;
                    }
                    mainHandler.post(() -> {
                        setMessage(R.string.downloading);
                    });

                    fil.createNewFile();
                    out = new FileOutputStream(psImage, false);
                    in = response.body().byteStream();
                    // A total of -1 means the server sent no length: the image then runs to the end
                    // of the stream.
                    int total = (int) response.body().contentLength();
                    int size = 0;
                    // Loops until the expected byte count has arrived or, with an unknown length,
                    // until end of stream; canceled is checked before each read.
                    while ((total < 0 || size < total) && !canceled) {
                        // With total 300000 and 262144 already read, 37856 remain, below the
                        // buffer size, so the last read asks for exactly that.
                        int toRead = total < 0 ? buffer.length : total - size;
                        if (toRead > buffer.length) {
                            toRead = buffer.length;
                        }
                        int block = in.read(buffer, 0, toRead);
                        if (block < 0 && total < 0) {
                            break;
                        }
                        // With a known length, an early end of stream is an error, so the catch
                        // runs and the partial file is deleted.
                        if (block < 0) {
                            throw new Exception("read fails");
                        }
                        out.write(buffer, 0, block);
                        size += block;
                        int percent = (int) ((long) size * 10000 / total);
                        mainHandler.post(() -> {
                            dlg_progress.setProgress(percent);
                        });
                    }
                    out.close();
                    in.close();

                    // Success means every expected byte arrived, or the length was unknown and the
                    // user did not cancel.
                    if (size == total || total < 0 && !canceled) {
                        okay = true;
                    }

                    // Picks the end state on the main thread: a cancel closes the dialog, a live
                    // stream offers an immediate update through type 2, and otherwise the user is
                    // told to retry later.
                    mainHandler.post(() -> {
                        if (canceled) {
                            allowDismiss = true;
                            setMessage(R.string.downloading_firmware_is_canceled);
                            dismiss();
                        } else if (StreamClient.instance().isConnected()) {
                            allowDismiss = true;
                            setCancelButtonHidden(false);
                            setConfirmButtonHidden(false);
                            type = 2;
                            panel_border.setVisibility(View.GONE);
                            setMessage(R.string.fw_is_downloaded_and_update_now);
                        } else {
                            setCancelButtonHidden(true);
                            setConfirmButtonHidden(false);
                            allowDismiss = true;
                            panel_border.setVisibility(View.GONE);
                            setMessage(R.string.fw_is_downloaded_try_update_again);
                            // no connection
                        }
                    });
                } catch (Exception e) {
                    okay = false;
                    allowDismiss = true;
                    mainHandler.post(() -> {
                        setMessage(R.string.failed_to_download_firmware);
                    });
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                    // Only a successful download keeps fw.img; fw.info written earlier is left for
                    // verifyFirmware to check.
                    if (!okay) {
                        fil = new File(psImage);
                        if (fil.exists()) {
                            fil.delete();
                        }
                    }
                    processed = true;
                    Setting.setWake(false);
                }
            });
        }

        /**
         * Maps published (kind, value) pairs to UI changes on the main thread: kinds 1 and 3 set
         * progress, 2 enables confirm, 4 starts a countdown of value seconds.
         */
        private class UpgradeTask extends AsyncTask<Void, Integer, Boolean> {
            @Override
            protected Boolean doInBackground(Void... arg0) {
                return null;
            }

            /**
             * Runs on the background side; publishProgress hands the pair to onProgressUpdate on
             * the main thread.
             */
            public void updateProgress(int type, int value) {
                publishProgress(type, value);
            }

            @Override
            protected void onProgressUpdate(Integer... value) {
                super.onProgressUpdate(value);
                int type = value[0];
                int val = value[1];
                if (type == 1) { // percent
                    dlg_progress.setProgress(val);
                }
                if (type == 2) {
                    dlg_confirm.setEnabled(true);
                }
                if (type == 3) {
                    dlg_progress.setProgress(val);
                }
                if (type == 4) { // timeout
                    timeout = val;
                    TimeoutTask task = new TimeoutTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        /**
         * Counts timeout seconds down on the confirm button, then confirms and dismisses when the
         * dialog allows it.
         */
        private class TimeoutTask extends AsyncTask<Void, Integer, Void> {
            @Override
            protected Void doInBackground(Void... arg0) {
                int count = 0;
                while (count < timeout) {
                    try {
                        Thread.sleep(1_000);
                    } catch (InterruptedException e) {
                    }
                    // Publishes the seconds elapsed so far; with timeout 5 the button shows 4, 3,
                    // 2, 1, 0.
                    publishProgress(++count);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... value) {
                super.onProgressUpdate(value);
                int val = value[0];
                dlg_confirm.setText("" + (timeout - val));
            }

            @Override
            protected void onPostExecute(Void arg0) {
                super.onPostExecute(arg0);
                // Acts as if confirm were pressed once the time runs out.
                onConfirm(null);
                try {
                    // Dismisses only when the dialog allows it; any exception here is printed and
                    // otherwise ignored.
                    if (allowDismiss) {
                        dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

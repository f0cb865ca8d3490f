/*
 * Builds the settings screen and wires each row to a handler that cycles a stored option, opens a
 * web page, or runs a diagnostic or firmware task. Frame rate, keyboard type, render mode and
 * screen-ratio fit are written to the Setting singleton and persisted with Setting.save(). The
 * first three are also redrawn by their update*Text method, and frame rate and render mode are
 * pushed to StreamClient. Long work runs on single-thread executors and reports back through
 * rootView.post, so dialog changes happen on the UI thread. A hidden diagnostics section appears
 * after eight quick title taps, and the firmware check compares the device's build with a locally
 * verified package and with a version fetched over HTTP.
 */
package com.mellaro.shared;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.PackageManager;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.shared.ui.AnimFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SettingsFragment extends AnimFragment {
    /**
     * Inflated once and reused: onCreateView returns the same view on later calls, so listeners
     * and starting texts are set only the first time.
     */
    private View        rootView;
    /**
     * Becomes true once the diagnostics section is revealed and is never reset here, so later tap
     * series change nothing.
     */
    private boolean     diagnostic_mode = false;
    private LinearLayout  ll_diagnostics;
    private TextView    text_fps;
    /**
     * Tap count and the time of the last title tap, used together by updateDiagnosticsTap.
     */
    private int         tap_count = 0;
    private long        tap_timestamp = 0;
    private TextView    text_render_mode;
    /**
     * Blocks a second online firmware check while one runs. It is set on the UI thread and cleared
     * in the worker's finally block.
     */
    private boolean     checkingFW = false;
    /**
     * Progress dialog of the online check; it is later reused to show the result or the update
     * offer.
     */
    private MessageDialog dlgCheckUpdate = null;

    public SettingsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if(null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_settings, container, false);
            rootView.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getFragmentManager().popBackStack();
                }
            });
            rootView.findViewById(R.id.text_title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    updateDiagnosticsTap();
                }
            });
            rootView.findViewById(R.id.sw_fps).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    changeFPS();
                }
            });
            rootView.findViewById(R.id.sw_kb_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    changeKeyboardType();
                }
            });
            rootView.findViewById(R.id.sw_render).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    changeRender();
                }
            });
            rootView.findViewById(R.id.ll_check_update).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    checkUpdate();
                }
            });
            rootView.findViewById(R.id.ll_privacy_policy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://www.vendor.example/policies/privacy-policy"));
                    startActivity(i);
                }
            });
            rootView.findViewById(R.id.ll_subnet).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    manageSubnet();
                }
            });
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int w       = displayMetrics.widthPixels;
            float margin = getResources().getDimension(R.dimen.setting_list_item_margin_horizontal);

            ll_diagnostics  = rootView.findViewById(R.id.ll_diagnostics);
            View ll_help    = rootView.findViewById(R.id.ll_help);
            // The help row is visible only when Setting.DEBUG is set; otherwise INVISIBLE hides it
            // but keeps its space in the layout.
            if(Setting.DEBUG)   ll_help.setVisibility(View.VISIBLE);
            else                ll_help.setVisibility(View.INVISIBLE);
            // Buttons help_01 to help_06 map to indexes 0 to 5 of showHelp.
            rootView.findViewById(R.id.help_01).setOnClickListener((v)->{
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                showHelp(0);
            });
            rootView.findViewById(R.id.help_02).setOnClickListener((v)->{
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                showHelp(1);
            });
            rootView.findViewById(R.id.help_03).setOnClickListener((v)->{
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                showHelp(2);
            });
            rootView.findViewById(R.id.help_04).setOnClickListener((v)->{
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                showHelp(3);
            });
            rootView.findViewById(R.id.help_05).setOnClickListener((v)->{
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                showHelp(4);
            });
            rootView.findViewById(R.id.help_06).setOnClickListener((v)->{
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                showHelp(5);
            });
            rootView.findViewById(R.id.ll_collect_network).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    collectNetworkInfo();
                }
            });
            rootView.findViewById(R.id.ll_collect_video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    collectVideoInfo();
                }
            });
            SwitchMaterial sm = rootView.findViewById(R.id.sm_fit_video_ratio);
            // The switch starts from the stored value, and each toggle saves at once.
            sm.setChecked(Setting.instance().autoFitDeviceScreenRatio);
            sm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    Setting.instance().autoFitDeviceScreenRatio = isChecked;
                    Setting.save();
                }
            });
            text_fps = rootView.findViewById(R.id.text_fps);
            text_render_mode = rootView.findViewById(R.id.text_render);

            // Fills the three value labels from Setting on first creation; text_fps and
            // text_render_mode must be assigned before these calls.
            updateFPSText();
            updateRenderModeText();
            updateKeyboardTypeText();
        }
        return rootView;
    }

    /**
     * Cycles 105 → 106 → 108 → 104 → 105. Both 104 and any unlisted value fall to the default and
     * become 105, so a stored 107 becomes 105. The new value is saved and shown as a plain number.
     */
    private void changeKeyboardType() {
        switch (Setting.instance().keyboardType) {
            case 105: { Setting.instance().keyboardType = 106; } break;
            case 106: { Setting.instance().keyboardType = 108; } break;
            case 108: { Setting.instance().keyboardType = 104; } break;
            default: { Setting.instance().keyboardType = 105; } break;
        }
        Setting.save();
        updateKeyboardTypeText();
    }

    /**
     * Asks QSCtl to dump diagnostics and counts down on screen. It then fetches the dump, writes
     * it to network.info in the temporary folder and offers it in an e-mail share chooser through
     * a FileProvider URI.
     */
    private void collectNetworkInfo() {
        MessageDialog dlg = MessageDialog.dialogInfoMessage(R.string.connecting_to_aurga_viewer, R.string.collect_network_information);
        // The dialog cannot be dismissed while the work runs. On failure allowDismiss is restored;
        // on success the dialog is dismissed directly.
        dlg.allowDismiss = false;
        dlg.show(getFragmentManager(), "collect.network");

        Executors.newSingleThreadExecutor().execute(()->{
            byte[] network_info = null;
            try {
                // A bare Exception serves as a jump to the catch, which shows
                // failed_to_collect_data.
                if(false == QSCtl.instance().dumpDiagnosticsInfo()) {
                    throw new Exception();
                }
                // Runs 11 times, with i going from 10 down to 0 and one Utils.sleep(1000) per
                // step, so the fetch follows the dump request after 11 steps. Each i is copied
                // into secondsLeft because the posted lambda needs an effectively final value.
                for(int i = 10; i > -1; i --) {
                    final int secondsLeft = i;
                    rootView.post(()->{
                        String message = String.format(UiUtils.getString(R.string.wait_n_seconds_to_export_data), secondsLeft);
                        dlg.setMessage(message);
                    });
                    Utils.sleep(1000);
                }
                network_info = QSCtl.instance().getDumpedDiagnosticsInfo();
                // Null, or 10 bytes or fewer, counts as failure: a 10-byte dump is rejected and an
                // 11-byte dump is accepted.
                if(null == network_info || network_info.length <= 10) {
                    throw new Exception();
                }
                final String path       = Setting.instance().getTemporaryDir() + "/network.info";
                File fd = new File(path);
                // Creates the temporary folder if needed and removes any earlier network.info
                // before writing the new one.
                if(fd.getParentFile().exists() == false) {
                    fd.getParentFile().mkdirs();
                }
                if(fd.exists()) {
                    fd.delete();
                }
                FileOutputStream fos = new FileOutputStream(path);
                fos.write(network_info);
                fos.close();
                // Back on the UI thread, the file is exposed through the FileProvider whose
                // authority is the package name plus ".provider". FLAG_GRANT_READ_URI_PERMISSION
                // lets the chosen mail app read it.
                rootView.post(()->{
                    dlg.dismiss();
                    Context context     = getContext();
                    String authority    = context.getPackageName() + ".provider";
                    Uri fileUri = FileProvider.getUriForFile(context, authority, new File(path));

                    Intent it = new Intent(Intent.ACTION_SEND);
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    it.setType("vnd.android.cursor.dir/email");
                    it.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                    it.putExtra(Intent.EXTRA_SUBJECT, "Diagnostics Information from the Companion App");
                    it.putExtra(Intent.EXTRA_TEXT, "Describe your problem here");
                    it.putExtra(Intent.EXTRA_STREAM, fileUri);
                    getContext().startActivity(Intent.createChooser(it, "Send email..."));
                });
            } catch (Exception exc) {
                rootView.post(()->{
                    dlg.allowDismiss = true;
                    dlg.setMessage(R.string.failed_to_collect_data);
                });
            }
        });
    }

    /**
     * Asks the stream for its video figures on a background thread, keeping the UI thread free.
     * They land in the temporary folder's video.info, which StreamClient then offers by e-mail.
     */
    private void collectVideoInfo() {
        Executors.newSingleThreadExecutor().execute(()->{
            StreamClient.instance().exportVideoInfo(Setting.instance().getTemporaryDir() + "/video.info");
        });
    }

    /**
     * Counts title taps only while the current device is set and valid. A gap of more than 2000 ms
     * restarts the count at 1, so eight taps each within two seconds of the previous one are
     * needed; for example, taps at 0, 1.5 s and 4 s give counts 1, 2, 1.
     */
    private void updateDiagnosticsTap() {
        DeviceInfo device = Setting.instance().currentDevice;
        if(null == device || false == device.isValid()) return;
        long tick = System.currentTimeMillis();
        if(tick - tap_timestamp > 2000) {
            tap_count = 1;
        }
        else {
            tap_count ++;
        }
        tap_timestamp = tick;
        // On the eighth tap the count resets, and the section is revealed only the first time.
        if(8 == tap_count) {
            tap_count = 0;
            if(diagnostic_mode == false) {
                diagnostic_mode = true;
                ll_diagnostics.setVisibility(View.VISIBLE);
                View view = ll_diagnostics.findViewById(R.id.ll_collect_network);
                // For devices whose build is at or below this value, the network-collection row
                // stays hidden.
                if(device.build <= 230500164738L) {  // if device is old
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView text = rootView.findViewById(R.id.text_check_update);
        final String text1 = UiUtils.getString(R.string.check_update);
        text.setText(Setting.instance().firmwareBuildVersion > 0 ? String.format(UiUtils.getString(R.string.check_update_fw_version), Setting.instance().firmwareBuildVersion) : text1);
    }

    /**
     * Maps 0, 1 and 2 to their labels; any other value leaves the text as it was.
     */
    private void updateRenderModeText() {
        switch (Setting.instance().renderMode) {
            case 0: text_render_mode.setText(R.string.render_basic); break;
            case 1: text_render_mode.setText(R.string.render_opengl); break;
            case 2: text_render_mode.setText(R.string.render_vulkan); break;
        }
    }

    /**
     * Increments the stored mode and wraps to 0 at 2 or above, so 0 becomes 1 and 1 becomes 0. The
     * new mode is then saved, shown and sent to StreamClient.
     */
    private void changeRender() {
        Setting.instance().renderMode ++;
        if(Setting.instance().renderMode >= 2) Setting.instance().renderMode = 0;
        Setting.save();
        updateRenderModeText();
        StreamClient.instance().changeRenderMode(Setting.instance().renderMode);
    }

    /**
     * Makes child_view visible and slides SubnetFragment into it on the back stack, so Back
     * removes it again.
     */
    private void manageSubnet() {
        SubnetFragment fragment = new SubnetFragment();
        rootView.findViewById(R.id.child_view).setVisibility(View.VISIBLE);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.view_slide_enter, R.anim.view_slide_exit, R.anim.view_pop_enter, R.anim.view_pop_exit);
        fragmentTransaction.replace(R.id.child_view, fragment);
        fragmentTransaction.addToBackStack("SubnetFragment");
        fragmentTransaction.commit();
    }

    private void showUpToDateDialog() {
        MessageDialog dialog = MessageDialog.dialogWarnMessage(R.string.the_firmware_is_up_to_date, R.string.attention);
        dialog.show(getFragmentManager(), "com.mellaro.fwupdate");
    }

    private void showUpdateFirmwareDialog(final String fwInfo) {
        MessageDialog dialog = MessageDialog.dialogWarnMessage(R.string.new_fw_is_available, R.string.attention);
        dialog.cancelButtonHidden = false;
        dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object tag) {
                PackageManager.instance().downloadFirmware(fwInfo);
            }

            @Override
            public void onCancel(MessageDialog dialog) {

            }
        });
        dialog.show(getFragmentManager(), "com.mellaro.fwupdate");
    }

    /**
     * Works in three stages. It refuses when no firmware build is known (0). It offers to install
     * a verified local package when that package is newer and the stream is connected. Otherwise
     * it fetches the latest version online.
     */
    private void checkUpdate() {
        if(Setting.instance().firmwareBuildVersion == 0) {
            MessageDialog dialog = MessageDialog.dialogWarnMessage(R.string.the_app_has_not_connect_to_aurga_viewer, R.string.warning);
            dialog.show(getFragmentManager(), "com.mellaro.dlg");
            return;
        }
        // The 16-byte buffer goes to PackageManager.verifyFirmware, and the long it returns is
        // used as the local package's version.
        byte[] buf_signed = new byte[16];
        final long version_verified = PackageManager.verifyFirmware(buf_signed);
        // For example, a device build of 100 with a verified version of 120 and a connected stream
        // gives the upgrade dialog. A verified version of 100 or less, or no connection, leads on
        // to the online check.
        if(StreamClient.instance().isConnected() && version_verified > Setting.instance().firmwareBuildVersion) {
            MessageDialog dialog = MessageDialog.dialogInfoMessage(R.string.new_fw_is_available, R.string.attention);
            dialog.cancelButtonHidden = false;
            dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
                @Override
                public void onConfirm(MessageDialog dialog, Object tag) {
                    PackageManager.instance().upgradeFirmware();
                }

                @Override
                public void onCancel(MessageDialog dialog) {

                }
            });
            dialog.show(getFragmentManager(), "update.fw");
            return;
        }
        // Taps while a check is running are ignored. The flag is cleared in finally whether the
        // request succeeds or throws.
        if(checkingFW) return;
        checkingFW  = true;

        dlgCheckUpdate = MessageDialog.dialogInfoMessage(R.string.checking_latest_firmware_over_internet, R.string.check_update);
        dlgCheckUpdate.confirmButtonHidden   = true;
        dlgCheckUpdate.show(getParentFragmentManager(), "check.update");

        Executors.newSingleThreadExecutor().execute(()->{
            try {
                Utils.sleep(1);
                // Uses a 10-second connect timeout and follows redirects.
                OkHttpClient client     = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).followRedirects(true).build();
                Request request         = new Request.Builder().url("https://vendor.example/fw/latest.txt").build();
                Response response       = client.newCall(request).execute();
                if(response.isSuccessful()) {
                    // The body is read as text and split on "|", and the first field must parse as
                    // a long: "120|..." gives 120. A non-numeric first field throws
                    // NumberFormatException and reaches the catch, which shows the
                    // internet-failure message.
                    final String fwInfo = new String(response.body().bytes());
                    final String[] subs = fwInfo.split("\\|");
                    final long version_latest    = Long.parseLong(subs[0]);
                    // The check time is stored only after a successful response with a parseable
                    // version.
                    Setting.instance().lastFirmwareCheckTimestamp = System.currentTimeMillis();
                    Setting.save();
                    // When the device build is lower, the local package is verified again. Confirm
                    // installs it if its version is at least the latest; otherwise it downloads
                    // using the full response text.
                    if(Setting.instance().firmwareBuildVersion < version_latest) {
                        final long version_local = PackageManager.verifyFirmware(buf_signed);
                        // Dialog changes are posted because this code runs on the executor thread.
                        rootView.post(()->{
                            dlgCheckUpdate.setTitle(R.string.attention);
                            dlgCheckUpdate.setCancelButtonHidden(false);
                            dlgCheckUpdate.setConfirmButtonHidden(false);
                            dlgCheckUpdate.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
                                @Override
                                public void onConfirm(MessageDialog dialog, Object tag) {
                                    if(version_local >= version_latest) {
                                        PackageManager.instance().upgradeFirmware();
                                    } else {
                                        PackageManager.instance().downloadFirmware(fwInfo);
                                    }
                                }

                                @Override
                                public void onCancel(MessageDialog dialog) {

                                }
                            });
                            dlgCheckUpdate.setMessage(R.string.new_fw_is_available);
                        });
                    } else {
                        // The device build equals or exceeds the latest, so only the confirm
                        // button comes back, with the up-to-date message.
                        rootView.post(()->{
                            dlgCheckUpdate.setConfirmButtonHidden(false);
                            dlgCheckUpdate.setMessage(R.string.the_firmware_is_up_to_date);
                        });
                    }
                }
                else {
                    // A status outside 2xx shows the same message as a thrown exception.
                    rootView.post(()->{
                        dlgCheckUpdate.setTitle(R.string.attention);
                        dlgCheckUpdate.setConfirmButtonHidden(false);
                        dlgCheckUpdate.setMessage(R.string.check_update_fails_due_to_internet_failure);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                rootView.post(()->{
                    dlgCheckUpdate.setTitle(R.string.attention);
                    dlgCheckUpdate.setConfirmButtonHidden(false);
                    dlgCheckUpdate.setMessage(R.string.check_update_fails_due_to_internet_failure);
                });
            }finally {
                checkingFW = false;
            }
        });

    }

    private void updateKeyboardTypeText() {
        TextView text = rootView.findViewById(R.id.text_kb_layout);
        // Shows the stored keyboardType as a bare number, for example "106".
        text.setText(String.format("%d", Setting.instance().keyboardType));
    }

    private void updateFPSText() {
        // An fps of 0 or below is shown as automatic; otherwise a value such as 60 is shown as
        // "60Hz".
        if(Setting.instance().fps <= 0) {
            text_fps.setText(R.string.auto);
        } else {
            text_fps.setText(String.format("%dHz", Setting.instance().fps));
        }
    }

    /**
     * Cycles 30 → 60 → 0 (auto) → 30. Any value other than 30 or 60, including 0, becomes 30. The
     * result is saved, shown and sent to StreamClient.
     */
    private void changeFPS() {
        switch (Setting.instance().fps) {
            case 30: Setting.instance().fps = 60; break;
            case 60: Setting.instance().fps = 0; break;
            default: Setting.instance().fps = 30; break;
        }
        Setting.save();
        updateFPSText();
        StreamClient.instance().changeFPS(Setting.instance().fps);
    }

    /**
     * Opens one of six video pages for indexes 0 to 5; any other index leaves url empty and
     * returns. Exceptions from startActivity, such as when no app handles the link, are swallowed.
     */
    private void showHelp(int index) {
        String url = "";
        switch (index) {
            case 0: url = "https://youtu.be/INFXZeDvwaw"; break;
            case 1: url = "https://youtu.be/XSa-K76t-g0"; break;
            case 2: url = "https://youtu.be/SCkXacTeQsw"; break;
            case 3: url = "https://youtu.be/Jhw7xvV4AkM"; break;
            case 4: url = "https://youtu.be/4kgGyidg3F8"; break;
            case 5: url = "https://youtu.be/FjTzt4PiNrY"; break;
        }
        if(TextUtils.isEmpty(url)) return;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception ex) {

        }
    }
}

/*
 * Builds a dialog that collects Wi-Fi details for bridging: an SSID (only when no access point was
 * supplied), a password, and optional static IP settings. initContentView inflates the layout,
 * binds both the inherited MessageDialog views and the ones declared here, applies the title,
 * message and button settings, and wires the buttons. The confirm handler checks the password
 * length and any static IP fields, showing a hint and staying open when a check fails. Otherwise
 * it fills an AccessPoint and passes it to onConfirm before dismissing. accessPoint and deviceInfo
 * must be set before the content view is built, and accessPoint is read again when confirm is
 * pressed.
 */
package com.mellaro.shared.dialog;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.Utils;
import com.mellaro.shared.configuration.AccessPoint;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.ui.PasswordBox;

public class APBridgingDialog extends MessageDialog {
    /**
     * When null, the user types an SSID and a new AccessPoint is built. When set, the SSID field
     * is hidden and this same object is filled in and passed to onConfirm.
     */
    public AccessPoint accessPoint;
    protected EditText dlg_ap_ssid;
    protected PasswordBox dlg_ap_password;
    protected CheckBox dlg_ap_check_static_ip;
    protected EditText dlg_ap_ip;
    protected EditText dlg_ap_mask;
    protected EditText dlg_ap_gateway;
    protected EditText dlg_ap_dns;
    private LinearLayout dlg_ap_static_ip;
    private TextView dlg_hint;
    /**
     * Must be assigned before the view is built, because initContentView reads it only once.
     */
    public DeviceInfo deviceInfo;

    @Override
    protected View initContentView(LayoutInflater inflater) {
        // Touching outside closes the dialog without running the cancel button's click handler
        // below.
        getDialog().setCanceledOnTouchOutside(true);
        View contentView = inflater.inflate(R.layout.dialog_ap_bridging, null);

        dlg_title = contentView.findViewById(R.id.dlg_title);
        dlg_message = contentView.findViewById(R.id.dlg_message);
        button_border = contentView.findViewById(R.id.dlg_border2);
        dlg_cancel = contentView.findViewById(R.id.dlg_cancel);
        dlg_confirm = contentView.findViewById(R.id.dlg_ok);
        dlg_button_panel = contentView.findViewById(R.id.dlg_button_panel);
        dlg_ap_password = contentView.findViewById(R.id.dlg_ap_password);
        dlg_ap_ssid = contentView.findViewById(R.id.dlg_ap_ssid);
        dlg_hint = contentView.findViewById(R.id.text_hint);

        dlg_ap_static_ip = contentView.findViewById(R.id.dlg_ap_static_ip);
        dlg_ap_check_static_ip = contentView.findViewById(R.id.dlg_ap_check_static_ip);

        /*
         设备信息未知或版本号小于等于2时 不启用静态ip功能
         */
        if (deviceInfo == null || (deviceInfo.version.major <= 2)) {
            dlg_ap_check_static_ip.setEnabled(false);
        }

        // Only shows or hides the IP, mask, gateway and DNS group; the fields keep their text, but
        // confirm reads them only while the box is checked.
        dlg_ap_check_static_ip.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                dlg_ap_static_ip.setVisibility(View.VISIBLE);
            } else {
                dlg_ap_static_ip.setVisibility(View.GONE);
            }
        });

        dlg_ap_ip = contentView.findViewById(R.id.dlg_ap_ip);
        dlg_ap_mask = contentView.findViewById(R.id.dlg_ap_mask);
        dlg_ap_gateway = contentView.findViewById(R.id.dlg_ap_gateway);
        dlg_ap_dns = contentView.findViewById(R.id.dlg_ap_dns);

        // A known open network needs neither SSID nor password, so both fields are hidden.
        if (accessPoint != null && !accessPoint.secured){
            dlg_ap_ssid.setVisibility(View.GONE);
            dlg_ap_password.setVisibility(View.GONE);
        }
        dlg_ap_password.setSecured(true);

        if (TextUtils.isEmpty(title))
            dlg_title.setVisibility(View.GONE);
        else
            dlg_title.setText(title);

        if (TextUtils.isEmpty(message))
            dlg_message.setVisibility(View.GONE);
        else
            dlg_message.setText(message);

        // A null accessPoint is the manual-entry case, so the SSID field is forced visible; for a
        // known network the SSID comes from the object.
        if (accessPoint == null)
            dlg_ap_ssid.setVisibility(View.VISIBLE);
        else {
            dlg_ap_ssid.setVisibility(View.GONE);
            if (!accessPoint.secured) {
                dlg_ap_password.setVisibility(View.GONE);
            }
        }

        // Without custom text, each button keeps the label from the layout.
        if (!TextUtils.isEmpty(cancelButtonText))
            dlg_cancel.setText(cancelButtonText);
        if (!TextUtils.isEmpty(confirmButtonText))
            dlg_confirm.setText(confirmButtonText);

        // With both buttons hidden, the whole panel goes; with only one hidden, the divider
        // between them is hidden too.
        if (cancelButtonHidden && confirmButtonHidden)
            dlg_button_panel.setVisibility(View.GONE);
        else {
            if (cancelButtonHidden) {
                dlg_cancel.setVisibility(View.GONE);
                button_border.setVisibility(View.GONE);
            }
            if (confirmButtonHidden) {
                dlg_confirm.setVisibility(View.GONE);
                button_border.setVisibility(View.GONE);
                // The remaining cancel button is stretched to fill the panel left by the hidden
                // confirm button.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dlg_cancel.setLayoutParams(layoutParams);
            }
        }

        dlg_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APBridgingDialog.this.onCancel();
                APBridgingDialog.this.dismiss();
            }
        });
        dlg_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String password = dlg_ap_password.getText().toString();
                // An empty password passes this check. One to seven characters are rejected: "abc"
                // shows the length hint and keeps the dialog open, while eight or more characters
                // pass.
                if (password.length() > 0 && password.length() < 8) {
                    dlg_hint.setText(R.string.password_length_is_incorrect);
                    dlg_hint.setVisibility(View.VISIBLE);
                    return;
                }

                // When static IP is off, all four values stay empty strings and are stored that
                // way on the access point.
                boolean staticIP = dlg_ap_check_static_ip.isChecked();
                String ip = "";
                String mask = "";
                String gateway = "";
                String dns = "";

                if (staticIP) {
                    ip = dlg_ap_ip.getText().toString();
                    mask = dlg_ap_mask.getText().toString();
                    gateway = dlg_ap_gateway.getText().toString();
                    dns = dlg_ap_dns.getText().toString();
                    // IP, mask and gateway must each be valid IPv4 text; the first failure shows
                    // the same hint and returns before anything is written to an access point.
                    if (!Utils.isIPv4Address(ip)) {
                        dlg_hint.setText(R.string.invalid_ip_address);
                        dlg_hint.setVisibility(View.VISIBLE);
                        return;
                    }if (!Utils.isIPv4Address(mask)) {
                        dlg_hint.setText(R.string.invalid_ip_address);
                        dlg_hint.setVisibility(View.VISIBLE);
                        return;
                    }if (!Utils.isIPv4Address(gateway)) {
                        dlg_hint.setText(R.string.invalid_ip_address);
                        dlg_hint.setVisibility(View.VISIBLE);
                        return;
                    }
                    // DNS is optional: an empty field is accepted, but any text entered must be a
                    // valid IPv4 address.
                    if (dns.length() > 0 && !Utils.isIPv4Address(dns)) {
                        dlg_hint.setText(R.string.invalid_ip_address);
                        dlg_hint.setVisibility(View.VISIBLE);
                        return;
                    }
                }

                // This is the caller's own object, not a copy, so the assignments below change the
                // accessPoint that was passed in.
                AccessPoint ap = accessPoint;
                if (ap == null) {
                    ap = new AccessPoint();
                    ap.ssid = dlg_ap_ssid.getText().toString();
                    ap.password = dlg_ap_password.getText().toString();
                    // A new entry counts as secured exactly when a password was typed; an empty
                    // password gives an open network.
                    ap.secured = !TextUtils.isEmpty(ap.password);

                    // A missing SSID keeps the dialog open without showing any hint.
                    if (TextUtils.isEmpty(ap.ssid))
                        return;
                } else {
                    ap.password = dlg_ap_password.getText().toString();
                    // A known secured network with an empty password is refused in the same silent
                    // way; a known open network accepts an empty password.
                    if (ap.secured && TextUtils.isEmpty(ap.password))
                        return;
                }
                ap.static_ip = staticIP;
                ap.ip = ip;
                ap.gateway = gateway;
                ap.mask = mask;
                ap.dns = dns;
                // Only an access point that passed every check above reaches onConfirm.
                APBridgingDialog.this.onConfirm(ap);
                APBridgingDialog.this.dismiss();
            }
        });

        return contentView;
    }
}

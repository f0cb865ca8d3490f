package com.mellaro.shared.dialog;

import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;

/** Shown while NetworkManager joins a device's hotspot; it has no buttons and closes when done. */
public class WiFiDirectDialog extends MessageDialog {

    public WiFiDirectDialog() {
        title = UiUtils.getString(R.string.connect_network);
        message = UiUtils.getString(R.string.connecting_to_aurga_viewer);
        cancelButtonHidden = true;
        confirmButtonHidden = true;
        setCancelable(false);
    }
}

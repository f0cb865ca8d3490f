/*
 * Shows the base message dialog with a progress bar. It inflates its own layout but applies the
 * title, message, button labels and button visibility the same way as the base class. dlg_progress
 * is public so callers can drive the bar once the view is inflated. Button presses still go
 * through onCancel or onConfirm, and the dialog dismisses only when allowDismiss is set.
 */
package com.mellaro.shared.dialog;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellaro.shared.R;

public class ProgressDialog extends MessageDialog {
	public ProgressBar dlg_progress;

	@Override
	protected View initContentView(LayoutInflater inflater) {
		View contentView = inflater.inflate(R.layout.dialog_progress, null);
		dlg_title = contentView.findViewById(R.id.dlg_title);
		dlg_message = contentView.findViewById(R.id.dlg_message);
		panel_border = contentView.findViewById(R.id.dlg_border1);
		button_border = contentView.findViewById(R.id.dlg_border2);
		dlg_cancel = contentView.findViewById(R.id.dlg_cancel);
		dlg_confirm = contentView.findViewById(R.id.dlg_ok);
		dlg_button_panel = contentView.findViewById(R.id.dlg_button_panel);

		// Stays null until initContentView runs, so there is no bar to update before the dialog is
		// shown.
		dlg_progress = contentView.findViewById(R.id.dlg_progress);

		if (TextUtils.isEmpty(title)) {
			dlg_title.setVisibility(View.GONE);
		} else {
			dlg_title.setText(title);
		}

		if (TextUtils.isEmpty(message)) {
			dlg_message.setVisibility(View.GONE);
		} else {
			dlg_message.setText(message);
		}

		if(!TextUtils.isEmpty(cancelButtonText)){
			dlg_cancel.setText(cancelButtonText);
		}

		if(!TextUtils.isEmpty(confirmButtonText)){
			dlg_confirm.setText(confirmButtonText);
		}

		// Uses the same button rules as the base class: when only cancel is left, it is stretched
		// to fill the panel.
		if (cancelButtonHidden && confirmButtonHidden) {
			dlg_button_panel.setVisibility(View.GONE);
			panel_border.setVisibility(View.GONE);
		} else {
			if (cancelButtonHidden) {
				dlg_cancel.setVisibility(View.GONE);
				button_border.setVisibility(View.GONE);
			}
			if (confirmButtonHidden) {
				dlg_confirm.setVisibility(View.GONE);
				button_border.setVisibility(View.GONE);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				dlg_cancel.setLayoutParams(lp);
			}
		}

		dlg_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCancel();
				if(allowDismiss)
					dismiss();
			}
		});

		dlg_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onConfirm(objectInfo);
				if(allowDismiss)
					dismiss();
			}
		});

		return contentView;
	}
}

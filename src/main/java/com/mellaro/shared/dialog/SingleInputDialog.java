/*
 * Asks the user for one line of text and returns it as the confirm result. initContentView picks a
 * layout by the simpleUIMode setting, then applies the title, message, hint, initial text and
 * secured flag to a PasswordBox and wires the buttons. Confirm passes the typed string to
 * onConfirm, and both buttons dismiss the dialog whatever allowDismiss says.
 */
package com.mellaro.shared.dialog;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.ui.PasswordBox;

public class SingleInputDialog extends MessageDialog {
	public PasswordBox dlg_input;
	/**
	 * The hint and origin_text are applied only when non-empty; otherwise the layout's defaults
	 * stay.
	 */
	public String hint;
	public String origin_text;
	/**
	 * Passed to the PasswordBox through setSecured when the view is built, so changing it
	 * afterwards does not affect a dialog that is already showing.
	 */
	public boolean secured = false;

	@Override
	protected View initContentView(LayoutInflater inflater) {
		View contentView;

		// Both layouts must provide the same ids, because the lookups below use one set of ids for
		// either layout.
		if (Setting.instance().simpleUIMode) {
			contentView = inflater.inflate(R.layout.dialog_single_input_tv, null);
		}
		else{
			contentView = inflater.inflate(R.layout.dialog_single_input, null);
		}

		dlg_icon = contentView.findViewById(R.id.dlg_icon);
		dlg_title = contentView.findViewById(R.id.dlg_title);
		dlg_message = contentView.findViewById(R.id.dlg_message);
		button_border = contentView.findViewById(R.id.dlg_border2);
		dlg_cancel = contentView.findViewById(R.id.dlg_cancel);
		dlg_confirm = contentView.findViewById(R.id.dlg_ok);
		dlg_button_panel = contentView.findViewById(R.id.dlg_button_panel);
		dlg_input = contentView.findViewById(R.id.dlg_input);

		if (TextUtils.isEmpty(title))
			dlg_title.setVisibility(View.GONE);
		else {
			dlg_title.setVisibility(View.VISIBLE);
			dlg_title.setText(title);
		}

		if(!TextUtils.isEmpty(hint))
			dlg_input.setHint(hint);

		dlg_message.setText(message);
		if (TextUtils.isEmpty(message))
			dlg_message.setVisibility(View.GONE);

		dlg_input.setSecured(secured);

		if (!TextUtils.isEmpty(origin_text)) {
			dlg_input.setText(origin_text);
		}

		if(!TextUtils.isEmpty(cancelButtonText))
			dlg_cancel.setText(cancelButtonText);
		if(!TextUtils.isEmpty(confirmButtonText))
			dlg_confirm.setText(confirmButtonText);

		if (cancelButtonHidden && confirmButtonHidden) {
			dlg_button_panel.setVisibility(View.GONE);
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
				dismiss();
			}
		});

		dlg_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener receives the input's text as a String, in place of objectInfo.
				onConfirm(dlg_input.getText().toString());
				dismiss();
			}
		});

		return contentView;
	}
}

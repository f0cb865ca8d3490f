/*
 * Shows a modal message with an optional title, an optional message and up to two buttons, and
 * reports button presses to an OnDialogClickListener. Callers set the public fields directly or
 * use the static factories before the dialog is shown. onCreateView styles the window and calls
 * initContentView, which inflates the layout, applies those fields and wires the buttons;
 * subclasses override initContentView to use their own layouts. onResume then fixes the window
 * width. setTitle and setMessage work before or after inflation, but the button setters and
 * updateButtonLayouts use the views directly, so initContentView must have run first.
 */
package com.mellaro.shared.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.configuration.Setting;

public class MessageDialog extends DialogFragment {
	/**
	 * Called by onConfirm and onCancel; when it is null, button presses only dismiss the dialog.
	 */
	protected OnDialogClickListener mOnDialogClickListener;

	protected View panel_border;
	protected View button_border;

	protected Button dlg_cancel;
	protected Button dlg_confirm;
	protected TextView dlg_title;
	protected TextView dlg_message;
	protected ImageView dlg_icon;
	protected View dlg_button_panel;

	/**
	 * Used only by subclass layouts that have an icon view: a value above zero sets the image, and
	 * any other value hides the view.
	 */
	public int iconResId;

	public String title;
	public String message;
	/**
	 * initContentView applies these flags when it builds the view, and the two hide setters keep
	 * them in sync afterwards.
	 */
	public boolean cancelButtonHidden = false;
	public boolean confirmButtonHidden = false;
	/**
	 * When false, button clicks still call the listener but leave the dialog showing, so the
	 * caller has to dismiss it.
	 */
	public boolean allowDismiss = true;
	public String cancelButtonText;
	public String confirmButtonText;

	/**
	 * Passed unchanged to the listener's onConfirm when the confirm button is pressed.
	 */
	public Object objectInfo;
	public int identifier;

	public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
		mOnDialogClickListener = onDialogClickListener;
	}

	/**
	 * Before inflation the title is only stored, and initContentView applies it later. After
	 * inflation the view is updated at once and hidden when the text is empty, and the title field
	 * keeps its earlier value.
	 */
	public void setTitle(String title) {
		if (dlg_title != null) {
			dlg_title.setText(title);
			if (TextUtils.isEmpty(title)) {
				dlg_title.setVisibility(View.GONE);
			} else {
				dlg_title.setVisibility(View.VISIBLE);
			}
		} else {
			this.title = title;
		}
	}

	public void setTitle(int titleResId) {
		setTitle(UiUtils.getString(titleResId));
	}

	/**
	 * Follows the same two-phase rule as setTitle: stored before inflation, and applied directly
	 * (hidden when empty) after it.
	 */
	public void setMessage(String message) {
		if (dlg_message != null) {
			dlg_message.setText(message);
			if (TextUtils.isEmpty(message)) {
				dlg_message.setVisibility(View.GONE);
			} else {
				dlg_message.setVisibility(View.VISIBLE);
			}
		} else {
			this.message = message;
		}
	}

	public void setMessage(int messageResId) {
		setMessage(UiUtils.getString(messageResId));
	}

	/**
	 * Uses dlg_cancel directly, so it needs the inflated view; updateButtonLayouts then sets the
	 * borders and the panel from both flags.
	 */
	public void setCancelButtonHidden(boolean hidden) {
		cancelButtonHidden = hidden;
		if (hidden) {
			dlg_cancel.setVisibility(View.GONE);
		} else {
			dlg_cancel.setVisibility(View.VISIBLE);
		}
		updateButtonLayouts();
	}

	public void setConfirmButtonHidden(boolean hidden) {
		confirmButtonHidden = hidden;
		if (hidden) {
			dlg_confirm.setVisibility(View.GONE);
		} else {
			dlg_confirm.setVisibility(View.VISIBLE);
		}
		updateButtonLayouts();
	}

	public void setConfirmButtonEnabled(boolean enabled) {
		dlg_confirm.setEnabled(enabled);
	}

	public void setCancelButtonEnabled(boolean enabled) {
		dlg_cancel.setEnabled(enabled);
	}

	/**
	 * Derives every view in the button area from the two flags. With both hidden, it removes the
	 * panel and its top border; with one hidden, it shows only the other button and drops the
	 * divider between them; with neither hidden, it shows all of them. For example,
	 * cancelButtonHidden true and confirmButtonHidden false leaves only the confirm button
	 * visible.
	 */
	private void updateButtonLayouts() {
		if (cancelButtonHidden && confirmButtonHidden) {
			panel_border.setVisibility(View.GONE);
			dlg_button_panel.setVisibility(View.GONE);
		} else {
			dlg_button_panel.setVisibility(View.VISIBLE);
			panel_border.setVisibility(View.VISIBLE);
			if (cancelButtonHidden) {
				dlg_cancel.setVisibility(View.GONE);
				button_border.setVisibility(View.GONE);
				dlg_confirm.setVisibility(View.VISIBLE);
			} else if (confirmButtonHidden) {
				dlg_cancel.setVisibility(View.VISIBLE);
				button_border.setVisibility(View.GONE);
				dlg_confirm.setVisibility(View.GONE);
			} else {
				dlg_cancel.setVisibility(View.VISIBLE);
				button_border.setVisibility(View.VISIBLE);
				dlg_confirm.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * INFO
	 * @param message	context
	 * @param title		title
	 */
	public static MessageDialog dialogInfoMessage(String message, String title) {
		// Each factory stores the title and message for initContentView and hides the cancel
		// button, leaving a single confirm button; all four variants build the same configuration.
		MessageDialog messageDialog = new MessageDialog();
		messageDialog.title = title;
		messageDialog.message = message;
		messageDialog.cancelButtonHidden = true;
		return messageDialog;
	}

	/**
	 * Turns both ids into strings first and then delegates; the message id comes first, matching
	 * the argument order of the string overload.
	 */
	public static MessageDialog dialogInfoMessage(int messageResId, int titleResId){
		String title = UiUtils.getString(titleResId);
		String message = UiUtils.getString(messageResId);
		return MessageDialog.dialogInfoMessage(message,title);
	}

	/**
	 * ERROR
	 *
	 * @param message context
	 * @param title title
	 */
	public static MessageDialog dialogErrorMessage(String message, String title) {
		MessageDialog messageDialog = new MessageDialog();
		messageDialog.title = title;
		messageDialog.message = message;
		messageDialog.cancelButtonHidden = true;
		return messageDialog;
	}

	public static MessageDialog dialogErrorMessage(int messageResId, int titleResId){
		String title = UiUtils.getString(titleResId);
		String message = UiUtils.getString(messageResId);
		return MessageDialog.dialogErrorMessage(message,title);
	}

	/**COMPLETE
	 * @param message	context
	 * @param title		title
	 */
	public static MessageDialog dialogCompleteMessage(String message, String title) {
		MessageDialog messageDialog = new MessageDialog();
		messageDialog.title = title;
		messageDialog.message = message;

		messageDialog.cancelButtonHidden = true;
		return messageDialog;
	}

	public static MessageDialog dialogCompleteMessage(int messageResId, int titleResId){
		String title = UiUtils.getString(titleResId);
		String message = UiUtils.getString(messageResId);
		return MessageDialog.dialogCompleteMessage(message,title);
	}

	/**WARN
	 *
	 * @param message context
	 * @param title title
	 */
	public static MessageDialog dialogWarnMessage(String message, String title) {
		MessageDialog messageDialog = new MessageDialog();
		messageDialog.title = title;
		messageDialog.message = message;

		messageDialog.cancelButtonHidden = true;
		return messageDialog;
	}

	public static MessageDialog dialogWarnMessage(int messageResId, int titleResId){
		String title = UiUtils.getString(titleResId);
		String message = UiUtils.getString(messageResId);
		return MessageDialog.dialogWarnMessage(message,title);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title feature must be requested before the content view is returned. Touches outside
		// the dialog do not cancel it, and the transparent window background lets the inflated
		// layout draw its own shape.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Keeps the screen awake while the dialog is showing, but only when the app setting asks
		// for it.
		if (Setting.screenIsOn())
			getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		return initContentView(inflater);
	}

	@Override
	public void onResume() {
		// Applies the fixed width before the fragment resumes, so it is set again on every resume.
		setWindowLayout();
		super.onResume();
	}


	protected void onConfirm(Object objInfo) {
		if (mOnDialogClickListener != null) {
			mOnDialogClickListener.onConfirm(this, objInfo);
		}
	}

	protected void onCancel() {
		if (mOnDialogClickListener != null) {
			mOnDialogClickListener.onCancel(this);
		}
	}

	protected void setWindowLayout() {
		try {
			// The width comes from the dialog_message_width dimension and the height wraps the
			// content. Any failure, such as a missing dialog or window, is printed, and the window
			// keeps its default size.
			int dlg_width = (int) getResources().getDimension(R.dimen.dialog_message_width);
			WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
			lp.width = dlg_width;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			getDialog().getWindow().setAttributes(lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected View initContentView(LayoutInflater inflater){
		// setTitle, setMessage and the button setters act on the views looked up here once they
		// are non-null.
		View contentView = inflater.inflate(R.layout.dialog_message, null);
		dlg_title = contentView.findViewById(R.id.dlg_title);
		dlg_message = contentView.findViewById(R.id.dlg_message);
		panel_border = contentView.findViewById(R.id.dlg_border1);
		button_border = contentView.findViewById(R.id.dlg_border2);
		dlg_cancel = contentView.findViewById(R.id.dlg_cancel);
		dlg_confirm = contentView.findViewById(R.id.dlg_ok);
		dlg_button_panel = contentView.findViewById(R.id.dlg_button_panel);

		// Empty or null text hides the view rather than leaving a blank line.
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

		// Custom button labels replace the layout's defaults only when they are non-empty.
		if(!TextUtils.isEmpty(cancelButtonText)){
			dlg_cancel.setText(cancelButtonText);
		}

		if(!TextUtils.isEmpty(confirmButtonText)){
			dlg_confirm.setText(confirmButtonText);
		}

		// When only cancel is visible, it gets MATCH_PARENT params so it fills the panel width
		// that confirm would otherwise share.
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

		// Both handlers notify the listener before dismissing, so the listener sees the dialog
		// while it is still shown.
		dlg_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCancel();
				if (allowDismiss)
					dismiss();
			}
		});

		dlg_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onConfirm(objectInfo);
				if (allowDismiss)
					dismiss();
			}
		});

		return contentView;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Reached when the dialog itself is cancelled, for instance by the back key (outside
		// touches cannot cancel it here); it notifies the listener the same way the cancel button
		// does.
		super.onCancel(dialog);
		onCancel();
	}


	/**
	 * onConfirm receives each dialog's result: objectInfo here, and the selected options or the
	 * typed text in the subclasses.
	 */
	public interface OnDialogClickListener {
		void onConfirm(MessageDialog dialog, Object objInfo);
		void onCancel(MessageDialog dialog);
	}
}

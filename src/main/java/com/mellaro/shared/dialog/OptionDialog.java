/*
 * Shows a list of ListOption rows in a dialog and returns the chosen options on confirm; single
 * choice is the default, and multipleOptions allows several. setItems fills the options list
 * before the dialog is shown. initContentView inflates the list layout, sizes the ListView and
 * attaches OptionAdapter, which draws each option's title, icon and check mark. Row taps go to
 * onItemSelected, which updates the options' selected flags and the visible check marks together.
 * The confirm button collects the selected options, calls each one's listener and passes the list
 * to onConfirm.
 */
package com.mellaro.shared.dialog;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mellaro.shared.R;

import java.util.ArrayList;
import java.util.List;

public class OptionDialog extends MessageDialog {
	/**
	 * Holds the same ListOption objects the caller passed in, so selection changes made here are
	 * visible to the caller.
	 */
	private List<ListOption> options = new ArrayList<ListOption>();
	protected ListView dlg_list;
	private OptionAdapter adapter;
	/**
	 * Must be set before any row is tapped; while false, taps keep exactly one option selected.
	 */
	public boolean multipleOptions = false;

	public OptionDialog() {
	}

	/**
	 * Replaces any previous items. If none of the new options is marked selected, the first one
	 * is, so the dialog starts with at least one choice; an empty list stays empty.
	 */
	public void setItems(List<ListOption> newItems) {
		options.clear();
		options.addAll(newItems);

		// select the first option when none is selected
		boolean noneSelected = true;
		for (ListOption option : options) {
			if (option.selected) {
				noneSelected = false;
				break;
			}
		}
		if (noneSelected && options.size() > 0) {
			options.get(0).selected = true;
		}
	}

	@Override
	protected View initContentView(LayoutInflater inflater){
		View contentView = inflater.inflate(R.layout.dialog_list, null);
		dlg_icon = contentView.findViewById(R.id.dlg_icon);
		dlg_title = contentView.findViewById(R.id.dlg_title);
		dlg_message = contentView.findViewById(R.id.dlg_message);
		button_border = contentView.findViewById(R.id.dlg_border2);
		dlg_cancel = contentView.findViewById(R.id.dlg_cancel);
		dlg_confirm = contentView.findViewById(R.id.dlg_ok);
		dlg_button_panel = contentView.findViewById(R.id.dlg_button_panel);
		dlg_list = contentView.findViewById(R.id.dlg_list);

		// Unlike the base layout, this one has an icon view, and it is shown only for a positive
		// iconResId.
		if (iconResId > 0)
			dlg_icon.setImageResource(iconResId);
		else
			dlg_icon.setVisibility(View.GONE);
		dlg_title.setText(title);
		if (TextUtils.isEmpty(title))
			dlg_title.setVisibility(View.GONE);

		dlg_message.setText(message);
		if (TextUtils.isEmpty(message))
			dlg_message.setVisibility(View.GONE);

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

		// This cancel button dismisses the dialog whatever allowDismiss says.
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
				// Options are visited in list order, so the result list and the listener calls
				// follow that order; each option listener receives only its option's id.
				List<ListOption> resultOptions = new ArrayList<ListOption>();
				for (ListOption option : options){
					if(option.selected) {
						resultOptions.add(option);
						if (option.listener != null)
							option.listener.optionSelected(option.id);
					}
				}

				onConfirm(resultOptions);
				dismiss();
			}
		});

		/**原来是可以根据内容的高度自适应的，
		 * 但如果AlertDialog中的内容过长，则要限定dilog中的内容部分的高度，否则会强制充满整个屏幕
		 */
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		WindowManager wm = getActivity().getWindowManager();
		Point point = new Point();
		wm.getDefaultDisplay().getSize(point);
		// Example: with scaledDensity 2 and a display 1920 pixels high, height is 1920 - 350 =
		// 1570 and maxCount is 1570 / 100 = 15 rows of 100 pixels. Five options give a 500-pixel
		// list, while twenty options cap it at 1500 pixels and the rest scroll.
		int height = (int) (point.y - displayMetrics.scaledDensity * 175.0F);
		int maxCount = (int) (height / (displayMetrics.scaledDensity * 50.0F));
		if(maxCount > options.size()){
			ViewGroup.LayoutParams param = dlg_list.getLayoutParams();
			param.height = (int) (displayMetrics.scaledDensity * 50.0F * options.size());
			dlg_list.setLayoutParams(param);
		}
		else{

			ViewGroup.LayoutParams param = dlg_list.getLayoutParams();
			param.height = (int) (displayMetrics.scaledDensity * 50.0F * maxCount);
			dlg_list.setLayoutParams(param);
		}

		adapter = new OptionAdapter(this.getContext());
		dlg_list.setAdapter(adapter);
		dlg_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				onItemSelected(view, i);
			}
		});

		return contentView;
	}

	/**
	 * In single-choice mode, tapping the row that is already selected does nothing, so the
	 * selection can never become empty. Otherwise the tapped option's flag is toggled and its
	 * check mark is updated through the row's ViewHolder tag.
	 */
	private void onItemSelected(View view, int index) {
		ListOption selectedOption = options.get(index);
		if ((!multipleOptions) && selectedOption.selected)
			return;

		selectedOption.selected = !selectedOption.selected;

		OptionDialog.ViewHolder holder = (OptionDialog.ViewHolder) (view.getTag());
		boolean selected = selectedOption.selected;
		holder.icon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

		// Clears every other option and hides the check mark on every other visible row; rows that
		// are scrolled off screen are redrawn from the flags by getView.
		if (!multipleOptions){
			for (int i=0; i < options.size(); ++i){
				ListOption option = options.get(i);
				if (option != selectedOption)
					option.selected = false;
			}
			for (int i=0; i < dlg_list.getChildCount(); ++i){
				View child = dlg_list.getChildAt(i);
				if (child != view){
					OptionDialog.ViewHolder childHolder = (OptionDialog.ViewHolder) (child.getTag());
					childHolder.icon.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * getView attaches one of these as each row's tag, and onItemSelected reads it back.
	 */
	private class ViewHolder {
		TextView title;
		int index;
		ImageView icon;
		ImageView optionIcon;
	}

	private class OptionAdapter extends BaseAdapter {
		private Context mContext;

		private LayoutInflater mLayoutInflater;

		public OptionAdapter(Context context) {
			super();
			mContext = context;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return options.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new view is inflated and given a holder only when convertView
			// is null, and every call rebinds the text, check mark and icon from the option.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.dialog_list_item, parent, false);
				OptionDialog.ViewHolder holder = new OptionDialog.ViewHolder();
				holder.title = convertView.findViewById(R.id.title);
				holder.icon = convertView.findViewById(R.id.iv_checked);
				holder.optionIcon = convertView.findViewById(R.id.iv_icon);
				convertView.setTag(holder);
			}

			// The minimum row height uses the same 50 scaled units that initContentView uses to
			// size the list.
			convertView.setMinimumHeight((int) (getResources().getDisplayMetrics().scaledDensity * 50.0F));

			OptionDialog.ViewHolder viewHolder = (OptionDialog.ViewHolder) convertView.getTag();
			viewHolder.index = position;

			ListOption option = options.get(position);
			boolean selected = option.selected;

			viewHolder.title.setText(option.title);
			viewHolder.icon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

			// A reused row must have its icon cleared when the option has none, or it would keep
			// the previous row's image.
			if (option.iconResId > 0)
				viewHolder.optionIcon.setImageResource(option.iconResId);
			else
				viewHolder.optionIcon.setImageDrawable(null);

			return convertView;
		}
	}
}

/*
 * Puts a focusable view over the stream screen so the system soft keyboard can be opened, and
 * turns the keys it produces into 9-byte keyboard reports queued on StreamClient. Window-inset
 * changes show or hide an extension bar of extra keys just above the soft keyboard, and shift the
 * screen view up by keyboard height plus bar height through ScaleViewHelper. In normal mode an
 * extension key is sent at once. In combination mode, keys from the bar or typed on the soft
 * keyboard collect as chips in a second bar and are sent together, either once or every 300 ms
 * until stopped. setScreenView must be called before insets or touches arrive, because both paths
 * use mScaleViewHelper.
 */
package com.mellaro.shared.stream;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.Utils;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.touch.PhysicalInputHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reports itself as a text editor so the input method attaches to it, while drawing only the key
 * bars.
 */
public class InvisibleKeyboardView extends RelativeLayout
{
    final Handler handlerHideSystemBar = new Handler(Looper.getMainLooper());
	/**
	 * Keyboard type the extra keys were built for; show() compares it with the current setting and
	 * rebuilds the Japanese keys when they differ.
	 */
	private int mKbType= 0;
	/**
	 * Set from every inset change, so it follows the real soft keyboard state rather than calls to
	 * show().
	 */
	private boolean mKeyboardVisible = false;
	private LinearLayout tb_keyboard_placeholder;
	private LinearLayout tb_keyboard_content;
	private View mScreenView;
	private ScaleViewHelper mScaleViewHelper;
	private int width_placeholder = 0;
	private int width_content = 0;

	// Special layout for key combinations
	private RelativeLayout tb_extension_bar;
	private LinearLayout ll_extension_buttons;
	private View button_combination_key, ll_combination_key_close;
	private View button_paste, button_wol;
	private LinearLayout tb_combination_key_bar;
	private LinearLayout ll_combination_key;
	private LinearLayout ll_combination_key_content;
	/**
	 * True while key presses collect into the combination bar instead of being sent one by one;
	 * PhysicalInputHandler is kept in step by switchKeyCombinationMode.
	 */
	private boolean key_combination_mode = false;
	private TextView text_key_combination;
	/**
	 * Keys chosen for the combination, in the order pressed; onKeyPressed keeps codes unique and
	 * allows at most six codes below 256.
	 */
	private List<KeyHolder> keys = new ArrayList<KeyHolder>();
	/**
	 * Bottom system-window inset in pixels from the latest inset change.
	 */
	private int keyboard_height = 0;
	private int bar_height = 0;
	private int bar_margin = 0;

	/**
	 * True while the long-pressed send button resends the combination; while set, new keys are
	 * refused and the close control is hidden.
	 */
	private boolean sendingKeys = false;
	private boolean sendingOn = false;
	private ImageView icon_send;
	/**
	 * Sends the current combination and posts itself again 300 ms later, so one press of the
	 * combination goes out about three times a second. The icon flips between two images on each
	 * run as a visible pulse. Clearing sendingKeys stops it even if a post is already queued.
	 */
	private Runnable runnableSendKeys = new Runnable()
	{
		@Override
		public void run()
		{
			if(sendingKeys) {
				sendKeyCombinations();
				tb_keyboard_content.postDelayed(runnableSendKeys, 300);
				sendingOn = !sendingOn;
				if(sendingOn)
					icon_send.setImageResource(R.drawable.icon_send_key1);
				else
					icon_send.setImageResource(R.drawable.icon_send_key2);
			}
		}
	};

	/**
	 * One extension or typed key: a HID usage code, or 256 plus a modifier bit, and the label
	 * shown on its button or chip.
	 */
	public class KeyHolder
	{
		int code;
		String name;
	}

	public boolean isKeyboardVisible()
	{
		return mKeyboardVisible;
	}

	public InvisibleKeyboardView(Context context)
	{
		super(context);
		setupViews();
	}

	public InvisibleKeyboardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupViews();
	}

	public InvisibleKeyboardView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setupViews();
	}

	public void setScreenView(View view)
	{
		mScreenView = view;
		mScaleViewHelper = new ScaleViewHelper(mScreenView);
	}

	@Override
	public boolean onCheckIsTextEditor()
	{
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// Asks the input method for no enter action and no full-screen extract UI, so the keyboard
		// stays a bare key source over the stream.
		outAttrs.imeOptions |= EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		outAttrs.inputType = 524432;

		// fullEditor is false, so there is no editable text behind this connection; only the key
		// events it sends matter.
		return new BaseInputConnection(this, false)
		{
			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				// Backspace may arrive as a delete request instead of a key event; each delete is
				// sent as a press and a release
				if (afterLength == 0 && beforeLength == 0)
				{
					sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
					return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
				}
				else
				{
					// Each character the input method asks to delete before the cursor becomes one
					// backspace press and release; for example beforeLength 3 sends three pairs.
					for(int n=0; n<beforeLength; n++) {
						sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
						sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
					}
				}
			    return true;
			}
        };		
	}

	/**
	 * Inflates a key button, tags it with a KeyHolder and routes its clicks to sendExtensionKey.
	 * Child 0 of the content row is the WIN button from the layout, so count is 1 only for the
	 * first key added, which then gets no leading separator.
	 */
	private void addKey(int keycode, String hint) {
		View childView = LayoutInflater.from(getContext()).inflate(R.layout.button_key, null);
		TextView button = childView.findViewById(R.id.title);
		button.setText(hint);
		View seperator = childView.findViewById(R.id.seperator);
		int count = tb_keyboard_content.getChildCount();
		if(count == 1)
			seperator.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		tb_keyboard_content.addView(childView, params1);

		KeyHolder holder = new KeyHolder();
		holder.code = keycode;
		holder.name = hint;
		button.setTag(holder);
		button.setHapticFeedbackEnabled(true);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				KeyHolder holder = (KeyHolder)view.getTag();
				sendExtensionKey(holder);
			}
		});
	}

	/**
	 * Returns the text of the first item of the primary clip, or null when there is no clip, the
	 * item has no text, or any lookup throws.
	 */
	private String getClipboardText() {
		String clipboard = null;
		try {
			ClipboardManager clipboardManager = (ClipboardManager) Setting.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			if(clipboardManager!=null && clipboardManager.hasPrimaryClip()) {
				ClipData clip = clipboardManager.getPrimaryClip();
				if(clip != null) {
					if(clip.getItemCount()>0) {
						CharSequence item = clip.getItemAt(0).getText();
						if(item != null)
							clipboard = item.toString();
					}
				}
			}
		} catch(Exception ex) {
		}
		return clipboard;
	}

	/**
	 * Swaps the extension buttons for the combination bar. When turning the mode off it also
	 * resets the bar size given to the scaler and hides the chip row; chosen keys stay in the
	 * list.
	 */
	private void switchKeyCombinationMode(boolean on) {
		key_combination_mode = on;
		PhysicalInputHandler.instance().setKeyCombinationMode(on);
		if(on)
		{
			ll_extension_buttons.setVisibility(View.GONE);
			tb_combination_key_bar.setVisibility(View.VISIBLE);
		}
		else
		{
			// The layout listener reports the bar size only while the mode is on, so the size must
			// be cleared here or the scaler would keep the old bar space.
			mScaleViewHelper.setKeyCombinationBarSize(0, 0);
			ll_extension_buttons.setVisibility(View.VISIBLE);
			tb_combination_key_bar.setVisibility(View.GONE);
			ll_combination_key.setVisibility(View.GONE);
		}
	}

	/**
	 * With no chips the hint text shows; otherwise the chip row shows and every chip but the first
	 * displays a leading plus, so three chips read as A + B + C.
	 */
	private void updateKeyCombinationLayout() {
		int count = ll_combination_key_content.getChildCount();
		if(count == 0) {
			ll_combination_key.setVisibility(View.GONE);
			text_key_combination.setVisibility(View.VISIBLE);
		} else {
			if(ll_combination_key.getVisibility() != View.VISIBLE) {
				ll_combination_key.setVisibility(View.VISIBLE);
				text_key_combination.setVisibility(View.GONE);
			}
			for(int i=0; i<count; i++) {
				View group = ll_combination_key_content.getChildAt(i);
				TextView textView = group.findViewById(R.id.text_plus);
				if(i==0)
					textView.setVisibility(View.GONE);
				else
					textView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Adds a key to the combination only in combination mode. Presses are ignored while repeat
	 * sending runs, duplicate codes are ignored, and a seventh regular key is refused. Modifiers
	 * have no cap, because they are ORed into one modifier byte.
	 */
	private void onKeyPressed(KeyHolder holder) {
		if(key_combination_mode) {
			if(sendingKeys)
				return;
			int regularKeys = 0;
			for (KeyHolder held : keys) {
				if (held.code == holder.code)
					return;
				if(held.code < 256)
					regularKeys++;
			}
			// At most six regular keys fit into the input report
			if(holder.code < 256 && regularKeys == 6)
				return;

			View container = LayoutInflater.from(getContext()).inflate(R.layout.button_combination_key, null);
			TextView button = container.findViewById(R.id.text_name);
			button.setText(holder.name);
			button.setTag(holder);
			// The list and the chip row change together; the chip's click removes both the
			// KeyHolder and its container, so the two stay aligned.
			keys.add(holder);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ll_combination_key_content.addView(container, params);
			updateKeyCombinationLayout();
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					KeyHolder key = (KeyHolder)view.getTag();
					keys.remove(key);
					ViewParent viewParent = view.getParent();
					ll_combination_key_content.removeView((View)viewParent);
					updateKeyCombinationLayout();
				}
			});
		}
	}

	private void addJapanKeys() {
		addKey(137, "\u00a5");
		addKey(139, "\u7121\u5909\u63db");
		addKey(138, "\u5909\u63db");
		addKey(136, "\u304b\u306a");
	}

	private void setupViews() {
		// Background is nearly transparent rather than fully transparent.
		setBackgroundColor(0x01ff0000);
        setFocusableInTouchMode(true);

		bar_height = (int)getResources().getDimension(R.dimen.tb_keyboard_extension_height);
		bar_margin = (int)getResources().getDimension(R.dimen.tb_combination_keys_bar_margin);

		// Inflate the row with keyboard row buttons
		tb_extension_bar = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.tb_keyboard_extension, null);
		tb_combination_key_bar = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.tb_combination_key, null);

		tb_keyboard_placeholder = tb_extension_bar.findViewById(R.id.tb_keyboard_placeholder);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.tb_keyboard_extension_height));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		tb_keyboard_content = tb_extension_bar.findViewById(R.id.tb_keyboard_content);

		// The first child of the content row is the WIN button from the layout; it sends code 264,
		// modifier bit 8, instead of going through addKey.
		View win = tb_keyboard_content.getChildAt(0);

		win.setHapticFeedbackEnabled(true);
		win.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				KeyHolder holder = new KeyHolder();
				holder.name = "WIN";
				holder.code = 264;
				sendExtensionKey(holder);
			}
		});

		// Key codes are HID usages; codes above 256 carry a modifier bit (code - 256)
		addKey(257, "CTRL");
		addKey(258, "SHIFT");
		addKey(260, "ALT");
		addKey(41, "ESC");
		addKey(43, "TAB");

		addKey(80, "\u2190");
		addKey(82, "\u2191");
		addKey(79, "\u2192");
		addKey(81, "\u2193");
		addKey(73, "INS");
		addKey(76, "DEL");
		addKey(74, "HOME");
		addKey(77, "END");
		addKey(75, "PGUP");
		addKey(78, "PGDN");

		addKey(83, "NUMLK");
		addKey(87, "NP+");
		addKey(86, "NP-");
		addKey(85, "NP*");
		addKey(84, "NP/");
		addKey(98, "NP0");
		addKey(89, "NP1");
		addKey(90, "NP2");
		addKey(91, "NP3");
		addKey(92, "NP4");
		addKey(93, "NP5");
		addKey(94, "NP6");
		addKey(95, "NP7");
		addKey(96, "NP8");
		addKey(97, "NP9");
		addKey(99, "NP.");
		addKey(88, "ENTER(NP)");

		addKey(58, "F1");
		addKey(59, "F2");
		addKey(60, "F3");
		addKey(61, "F4");
		addKey(62, "F5");
		addKey(63, "F6");
		addKey(64, "F7");
		addKey(65, "F8");
		addKey(66, "F9");
		addKey(67, "F10");
		addKey(68, "F11");
		addKey(69, "F12");

        addKey(101, "APP");
        addKey(70, "PRTSCR");
        addKey(71, "SCROLL");
        addKey(72, "PAUSE");
        addKey(57, "CAPS");
       	addKey(272, "RCTRL");
		addKey(288, "RSHIFT");
		addKey(320, "RALT");
		addKey(384, "RWIN");
		
        mKbType = Setting.instance().keyboardType;
        // 108: Japanese keyboard layout
        if(mKbType == 108)
        	addJapanKeys();

		// The bar needs an id before the combination bar's ABOVE rule can refer to it.
		tb_extension_bar.setId(12345678);
		addView(tb_extension_bar, params);

		int id = tb_extension_bar.getId();
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				(int) getResources().getDimension(R.dimen.tb_keyboard_extension_height));
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params2.addRule(RelativeLayout.ABOVE, id);
		params2.bottomMargin = (int) getResources().getDimension(R.dimen.tb_combination_keys_bar_margin);
		params2.leftMargin = (int) getResources().getDimension(R.dimen.tb_combination_keys_bar_margin);

		tb_combination_key_bar.setVisibility(GONE);
		addView(tb_combination_key_bar, params2);

		ll_extension_buttons = tb_extension_bar.findViewById(R.id.ll_extension_buttons);
		// Stays hidden until switchKeyCombinationMode(false) runs on the first inset change.
		ll_extension_buttons.setVisibility(GONE);

		ll_combination_key_content = tb_combination_key_bar.findViewById(R.id.ll_combination_key_content);

		ll_combination_key = tb_combination_key_bar.findViewById(R.id.ll_combination_key);
		text_key_combination = tb_combination_key_bar.findViewById(R.id.text_key_combination);
		button_combination_key = ll_extension_buttons.findViewById(R.id.button_combination_key);
		button_combination_key.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				switchKeyCombinationMode(true);
				updateKeyCombinationLayout();
			}
		});
		button_paste = ll_extension_buttons.findViewById(R.id.button_paste);
		button_paste.setOnClickListener(view -> onPaste());
		button_wol = ll_extension_buttons.findViewById(R.id.button_wol);
		// Sends a wake-on-LAN request for the current device; show() offers this button only when
		// that device has flag 4 set.
		button_wol.setOnClickListener(view -> StreamClient.sendWOL(StreamClient.instance().getDeviceInfo(), 0, null, 0));
		ll_combination_key_close = tb_combination_key_bar.findViewById(R.id.ll_combination_key_close);
		// A tap only leaves combination mode and keeps the chosen keys for next time; a long press
		// also clears them.
		ll_combination_key_close.setOnClickListener(view -> switchKeyCombinationMode(false));
		ll_combination_key_close.setLongClickable(true);
		ll_combination_key_close.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				keys.clear();
				ll_combination_key_content.removeAllViews();
				text_key_combination.setVisibility(View.VISIBLE);
				switchKeyCombinationMode(false);
				return true;
			}
		});

		View sendView = tb_combination_key_bar.findViewById(R.id.button_combination_key_send);
		// While repeating, a tap stops the repeat and restores the close control and icon.
		// Otherwise it sends the combination once and leaves the mode, keeping the keys.
		sendView.setOnClickListener(view -> {
			if(sendingKeys) {
				tb_keyboard_content.removeCallbacks(runnableSendKeys);
				ll_combination_key_close.setVisibility(View.VISIBLE);
				sendingKeys = false;
				icon_send.setImageResource(R.drawable.icon_send);
			} else {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				sendKeyCombinations();
				switchKeyCombinationMode(false);
			}
		});
		sendView.setLongClickable(true);
		// A long press starts repeat sending only when it is not already running; returning false
		// otherwise lets the tap handler process the press.
		sendView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if(!sendingKeys) {
					sendingKeys = true;
					ll_combination_key_close.setVisibility(View.GONE);
					tb_keyboard_content.post(runnableSendKeys);
					icon_send.setImageResource(R.drawable.icon_send_key1);
					return true;
				}
				return false;
			}
		});
		icon_send = sendView.findViewById(R.id.icon_send);

		// Track soft keyboard visibility through the window insets
		Setting.getActivity().getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
			// On Android 10 and later, the left and right tenth of the screen are excluded from
			// system back gestures; for 1080 pixels wide these are two 108-pixel strips at full
			// height.
			if(Utils.supportOsVersion(29)) {
				int screenWidth = getResources().getDisplayMetrics().widthPixels;
				int borderSize = screenWidth / 10;
				List<Rect> rectList = Arrays.asList(new Rect(0, 0, borderSize, getResources().getDisplayMetrics().heightPixels), new Rect(screenWidth - borderSize, 0, screenWidth, getResources().getDisplayMetrics().heightPixels));
				v.setSystemGestureExclusionRects(rectList);
			}
			onKeyboardLayoutChanged(insets);
			// Consuming the system window insets stops them from padding the layout; the keyboard
			// space is handled by the bar margin and translation instead.
			return insets.consumeSystemWindowInsets();
		});

		tb_combination_key_bar.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int w = right - left;
				int h = bottom - top;
				// The bar's size plus its margin is reported only in combination mode, so the
				// scaler can keep the screen clear of the bar.
				if(key_combination_mode)
					mScaleViewHelper.setKeyCombinationBarSize(w + bar_margin, h + bar_margin);
			}
		});
	}

	/**
	 * Uses the IME inset type on Android 11 and later, and any bottom system-window inset on older
	 * versions. Both branches leave combination mode, so a stale mode never survives a keyboard
	 * change.
	 */
	private void onKeyboardLayoutChanged(WindowInsets insets)
	{
		int bottom = insets.getSystemWindowInsetBottom();
		boolean keyboard_visible;
		if (Utils.supportOsVersion(30))
			keyboard_visible = insets.isVisible(WindowInsets.Type.ime());
		else
			keyboard_visible = insets.getSystemWindowInsetBottom() > 0;
		mKeyboardVisible = keyboard_visible;
		keyboard_height = bottom;
		if (!keyboard_visible)
		{
			switchKeyCombinationMode(false);
			tb_extension_bar.setVisibility(View.GONE);

			// Undoes the upward shift, padding and scaling set when the keyboard appeared, then
			// hides this view.
			mScreenView.setTranslationX(0);
			mScreenView.setTranslationY(0);
			mScaleViewHelper.setBottomPadding(0);
			mScaleViewHelper.setKeyCombinationBarSize(0, 0);
			mScaleViewHelper.setScaleEnabled(false);

			hide();
		}
		else
		{
			switchKeyCombinationMode(false);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tb_extension_bar.getLayoutParams();
			// Places the extension bar directly on top of the soft keyboard.
			params.bottomMargin = keyboard_height;
			tb_extension_bar.setLayoutParams(params);
			tb_extension_bar.setVisibility(View.VISIBLE);

			// Lifts the screen by keyboard plus bar height; for example a 700-pixel keyboard and a
			// 120-pixel bar move the screen up 820 pixels and pad the scaler by the same amount.
			int offset = keyboard_height + bar_height;
			mScreenView.setTranslationY(-offset);
			mScaleViewHelper.setBottomPadding(offset);
			mScaleViewHelper.setScaleEnabled(true);
		}
	}

	/**
	 * Types the clipboard as single-byte characters. Characters of code 255 and above are skipped,
	 * and sending stops after 800 accepted characters; characters the client does not accept do
	 * not count toward the limit.
	 */
	private void onPaste() {
		String clipboard = getClipboardText();
		if(clipboard == null)
			return;
		int count = 0;
		for(int i=0; i<clipboard.length(); i++) {
			char currentChar = clipboard.charAt(i);
			if(currentChar < 255) {
				if(StreamClient.sendCharInput((byte)currentChar)) {
					count++;
					if(count>=800)
						break;
				}
			}
		}
	}

	/**
	 * Children handle the touch first, then the scaler sees every event; returning true keeps the
	 * whole gesture in this view.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		super.dispatchTouchEvent(event);
		mScaleViewHelper.onTouchEvent(event);
		return true;
	}

	private void sendExtensionKey(KeyHolder holder) {
		if(key_combination_mode)
			onKeyPressed(holder);
		else {
			// Report: type byte, modifier byte, reserved byte, key bytes
			byte[] bytes = new byte[9];
			// First byte 10 marks a keyboard report. A modifier code goes to byte 1 (ALT 260 gives
			// 4) and a regular key to byte 3, the first key slot.
			bytes[0] = 10;
			if(holder.code > 256)
				bytes[1] = (byte)(holder.code-256);
			else
				bytes[3] = (byte)holder.code;
			StreamClient.instance().enqueueInput(bytes);
		}
	}

	/**
	 * Merges the combination into one report: every modifier bit is ORed into byte 1 and regular
	 * keys fill bytes 3 to 8 in order. The six-key cap in onKeyPressed keeps the index inside the
	 * 9-byte array. For CTRL, ALT, DEL this gives byte 1 = 5 and byte 3 = 76.
	 */
	private void sendKeyCombinations() {
		byte[] bytes = new byte[9];
		bytes[0] = 10;
		bytes[1] = 0;
		int i = 3;
		for (KeyHolder holder : keys) {
			if(holder.code >= 256)
				bytes[1] |= (byte) (holder.code - 256);
			else {
				bytes[i] = (byte) holder.code;
				i++;
			}
		}
		StreamClient.instance().enqueueInput(bytes);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Maps soft keyboard keys to HID usages only so they can be added to a combination;
		// returning false leaves the event unhandled by this view. Letters start at usage 4, so
		// KEYCODE_A gives 4 and Z gives 29. Digits 1 to 9 give 30 to 38, and 0 gives 39.
		int modifiers = event.getModifiers();
		int scancode = event.getKeyCode();
		String name = "";
		byte keyval = 0;
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
				keyval = (byte) (scancode - KeyEvent.KEYCODE_A + 4);
				name = String.format("%s", (char) (keyCode - KeyEvent.KEYCODE_A + 'A'));
			}
			if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
				keyval = (byte) (scancode - KeyEvent.KEYCODE_1 + 30);
				name = String.format("%s", (char) (keyCode - KeyEvent.KEYCODE_1 + '1'));
			}
			if (keyCode == KeyEvent.KEYCODE_0) {
				keyval = 39;
				name = "0";
			}
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				keyval = 40;
				name = "ENTER";
			}
			if (keyCode == KeyEvent.KEYCODE_SPACE) {
				keyval = 44;
				name = "SPACE";
			}
			if (keyCode == KeyEvent.KEYCODE_MINUS) {
				keyval = 45;
				name = "-";
			}
			if (keyCode == KeyEvent.KEYCODE_EQUALS) {
				keyval = 46;
				name = "=";
			}
			if (keyCode == KeyEvent.KEYCODE_PLUS) {
				keyval = 46;
				name = "=";
			}
			if (keyCode >= KeyEvent.KEYCODE_LEFT_BRACKET && keyCode <= KeyEvent.KEYCODE_BACKSLASH) {
				keyval = (byte) (keyCode - KeyEvent.KEYCODE_LEFT_BRACKET + 47);
				switch (keyval) {
					case 47:
						name = "[";
						break;
					case 48:
						name = "]";
						break;
					case 49:
						name = "\\";
						break;
				}
			}
			if (keyCode >= KeyEvent.KEYCODE_SEMICOLON && keyCode <= KeyEvent.KEYCODE_APOSTROPHE) {
				keyval = (byte) (keyCode - KeyEvent.KEYCODE_SEMICOLON + 51);
				if (keyCode == KeyEvent.KEYCODE_SEMICOLON)
					name = ";";
				else
					name = "'";
			}
			if (keyCode == KeyEvent.KEYCODE_SLASH) {
				name = "/";
				keyval = 56;
			}
			// Shifted symbols map to the key that carries them, without a shift bit; @ takes the 2
			// key's usage 31.
			if (keyCode == KeyEvent.KEYCODE_AT) {
				keyval = 31;
				name = "2";
			}
			if (keyCode == KeyEvent.KEYCODE_STAR) {
				keyval = 37;
				name = "8";
			}
			if (keyCode == KeyEvent.KEYCODE_POUND) {
				keyval = 32;
				name = "3";
			}
			if (keyCode == KeyEvent.KEYCODE_GRAVE) {
				keyval = 53;
				name = "~";
			}
			if (keyCode >= KeyEvent.KEYCODE_COMMA && keyCode <= KeyEvent.KEYCODE_PERIOD) {
				keyval = (byte) (keyCode - KeyEvent.KEYCODE_COMMA + 54);
				if (keyCode == KeyEvent.KEYCODE_COMMA)
					name = ",";
				else
					name = ".";
			}
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				keyval = 42;
				name = "BACK";
			}
			// A key with no mapped name is dropped, so unmapped keys never reach the combination.
			if (key_combination_mode && !TextUtils.isEmpty(name)) {
				KeyHolder nkey = new KeyHolder();
				nkey.code = keyval;
				nkey.name = name;
				onKeyPressed(nkey);
			}
		}
		return false;
	}

	/**
	 * Stops any repeat sending before hiding, so the runnable does not keep sending after the
	 * keyboard closes. Failures from the input method manager are ignored.
	 */
	public void hide()
	{
		if (sendingKeys)
		{
			tb_keyboard_content.removeCallbacks(runnableSendKeys);
			ll_combination_key_close.setVisibility(View.VISIBLE);
			sendingKeys = false;
			icon_send.setImageResource(R.drawable.icon_send);
		}
		try
		{
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		catch(Exception ex)
		{
		}
		setVisibility(View.INVISIBLE);
	}

	public void show()
	{
		// Rebuilds the Japanese keys only when the keyboard-type setting changed since they were
		// last built. When the old type was 108, buttons tagged with codes 136 to 139 are removed
		// first; they are collected and removed after the scan so the child indices stay valid.
		if(mKbType != Setting.instance().keyboardType)
        {
        	List<View> viewsToRemove = new ArrayList<>();

        	if(mKbType == 108)
        	{
                for(int i=0; i<tb_keyboard_content.getChildCount(); i++)
                {
                	View view = tb_keyboard_content.getChildAt(i);
					TextView button = view.findViewById(R.id.title);
					if(button != null && button.getTag() instanceof KeyHolder)
					{
						KeyHolder holder = (KeyHolder)button.getTag();
						if(holder != null) {
							if (holder.code >= 136 && holder.code <= 139)	// Japanese-specific keys
								viewsToRemove.add(view);
						}
					}
                }
        	}
			for(View view : viewsToRemove)
				tb_keyboard_content.removeView(view);
			viewsToRemove.clear();
        	mKbType = Setting.instance().keyboardType;
            if(mKbType == 108)
            	addJapanKeys();
        }

		// Counts visible extension buttons, starting at 1 for the combination button. With paste
		// and wake-on-LAN also visible, the placeholder becomes three bar-heights wide.
		int count = 1;
		String clipboard = getClipboardText();
		if(TextUtils.isEmpty(clipboard)) {
			button_paste.setVisibility(View.GONE);
		} else {
			button_paste.setVisibility(View.VISIBLE);
			count++;
		}

		DeviceInfo dev = StreamClient.instance().getDeviceInfo();
		if(dev!=null && (dev.flags & 4L) == 4L) {
			button_wol.setVisibility(View.VISIBLE);
			count++;
		} else
			button_wol.setVisibility(View.GONE);

		View placeholder = tb_keyboard_placeholder.findViewById(R.id.text_space);
		ViewGroup.LayoutParams params = placeholder.getLayoutParams();
		params.width = UiUtils.getPixelResource(R.dimen.tb_keyboard_extension_height)*count;
		placeholder.setLayoutParams(params);

		setVisibility(View.VISIBLE);

        try
        {
        	InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        	// Forces the soft keyboard open and takes focus so this view's input connection
        	// receives its keys.
        	imm.toggleSoftInputFromWindow(getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        	requestFocus();
    	}
        catch(Exception ex)
        {
        }
	}
}

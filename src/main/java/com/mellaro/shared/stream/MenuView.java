/*
 * Draws a radial pop-up menu of round image buttons over the stream and routes taps to
 * StreamClient, Setting and an OnMenuListener. setupViews builds the buttons and two side panels,
 * tagging each button with a MENU_ constant that is also its child index and its slot on the ring;
 * onMeasure and onLayout then place the buttons on a circle around the view's centre. show and
 * dismiss swing the buttons along half circles and fade them, and the animating flag makes layout
 * and further show or dismiss calls wait until endAnimation clears it. Button taps toggle client
 * or setting state and redraw the icons, and a finished dismiss reports the option stored in
 * mOption through onMenuSelected. Setting.simpleUIMode switches between a four-button ring (input,
 * render mode, frame rate, quit) and a five-button one with audio, touch and an operating-system
 * picker.
 */
package com.mellaro.shared.stream;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.Setting;

/**
 * Registers itself with StreamClient in setupViews, so status changes from the client redraw the
 * input, touch and audio icons while the menu exists.
 */
public class MenuView extends FrameLayout implements StreamClient.OnStreamClientListener {
    /**
     * Each value is stored as a button's tag and must equal that button's position among the
     * children, because onLayout, show and dismiss look the button up again with getChildAt(tag);
     * the addView order in setupViews keeps that match. The value also picks the button's slot on
     * the ring.
     */
    public static final int MENU_INPUT = 0;
    public static final int MENU_TOUCH = 1;
    public static final int MENU_OS = 2;
    public static final int MENU_QUIT = 3;
    public static final int MENU_AUDIO = 4;
    /**
     * Never used as a tag; it reaches the listener only through mOption when the relative-mouse
     * entry of the input panel is chosen.
     */
    public static final int MENU_RELATIVE_MOUSE = 99;

    /**
     * Angle in degrees of slot 0, with positive angles turning clockwise on screen because y grows
     * downward. It is static, so the -90 written by setupViews in simple mode holds for every
     * MenuView in the process.
     */
    private static int START_ANGLE = -18;
    /**
     * Distance in pixels from the view's centre to each button's centre, read from the menu_radius
     * dimension.
     */
    private int radius;
    /**
     * Half the side of each square button; onMeasure sizes buttons to twice this, and onLayout
     * adds it to clear the ring when placing the side panels.
     */
    private int button_radius;
    private TouchView mTouchView;

    private ImageView ivInput;
    private ImageView ivAudio;
    private ImageView ivOS;
    private ImageView ivQuit;
    private ImageView ivTouch;

    private ImageView ivArrowRight;
    private OnMenuListener listener;

    private ImageView ivArrowDown;
    private RelativeLayout rlOS;
    private ImageView ivOSWindows;
    private ImageView ivOSMac;
    private ImageView ivOSLinux;

    private LinearLayout llInput;
    private TextView txtInputRelativeMouse;
    private TextView txtInputAbsoluteMouse;
    /**
     * Recomputed by show from the device version; while false, updateInputStatus never reveals the
     * input-mode panel.
     */
    private boolean supportAbsoluteMouse = false;

    /**
     * True from the start of show or dismiss until endAnimation. While set, onMeasure stops after
     * its own size, onLayout stops after the FrameLayout pass, and show and dismiss return without
     * doing anything.
     */
    private boolean animating = false;
    /**
     * Option handed to onMenuSelected when a dismiss animation finishes; -1 means the menu closed
     * without a choice. onClickButton overwrites it even for buttons that leave the menu open, so
     * a later background tap resets it to -1 before dismissing.
     */
    private int mOption = -1;

    /**
     * All four constructors build the children through setupViews, so a menu inflated from XML and
     * one created in code get the same buttons.
     */
    public MenuView(Context context) {
        super(context);
        setupViews();
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public MenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    public MenuView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupViews();
    }

    /**
     * Optional; setInputOption turns this view's scaling off while input is allowed and back on
     * when it is not, and skips that step while the field is null.
     */
    public void setTouchView(TouchView v) {
        mTouchView = v;
    }

    /**
     * Mirrors StreamClient's input flag into the input icon. The input-mode panel is shown or
     * hidden only when supportAbsoluteMouse is true; otherwise its visibility is left as it was.
     */
    private void updateInputStatus() {
        StreamClient sc = StreamClient.instance();
        boolean isAllow = sc.isAllowInput();
        if (supportAbsoluteMouse)
            setInputPanelVisible(isAllow);

        if (isAllow)
            ivInput.setImageResource(R.drawable.screen_input_on);
        else
            ivInput.setImageResource(R.drawable.screen_input_off);
        // In simple mode ivTouch is the render-mode button, so only the full layout ties its
        // enabled state to input permission.
        if (!Setting.instance().simpleUIMode)
            ivTouch.setEnabled(isAllow);
    }

    private void updateAudioStatus() {
        ImageView bt = ivAudio;
        StreamClient sc = StreamClient.instance();
        if (sc.isAllowAudio())
            bt.setImageResource(R.drawable.screen_audio_on);
        else
            bt.setImageResource(R.drawable.screen_audio_off);
    }

    /**
     * In simple mode ivTouch shows the render mode: 1 picks the OpenGL icon, and every other value
     * the basic one.
     */
    private void updateRenderMode() {
        ImageView bt = ivTouch;

        if (Setting.instance().renderMode == 1)
            bt.setImageResource(R.drawable.screen_graphics_opengl);
        else
            bt.setImageResource(R.drawable.screen_graphics_basic);
    }

    /**
     * In simple mode ivOS shows the frame rate: 30 and 60 have their own icons, and any other
     * value, including the 0 that setFPSOption stores, shows the automatic icon.
     */
    private void updateFPSStatus() {
        ImageView bt = ivOS;

        switch (Setting.instance().fps) {
            case 30:
                bt.setImageResource(R.drawable.screen_fps_30);
                break;
            case 60:
                bt.setImageResource(R.drawable.screen_fps_60);
                break;
            default:
                bt.setImageResource(R.drawable.screen_fps_auto);
                break;
        }
    }

    /**
     * Returns at once in simple mode so the render-mode icon that updateRenderMode put on ivTouch
     * is not replaced.
     */
    private void updateTouchStatus() {
        if (Setting.instance().simpleUIMode) return;

        StreamClient sc = StreamClient.instance();
        if (sc.isAllowTouch())
            ivTouch.setImageResource(R.drawable.screen_touch_on);
        else
            ivTouch.setImageResource(R.drawable.screen_touch_off);
    }

    /**
     * Called by StreamClient when its flags change, and directly from setupViews and show to sync
     * the icons before they are seen.
     */
    @Override
    public void onStreamClientStatusChanged() {
        updateInputStatus();
        updateTouchStatus();
        updateAudioStatus();
    }

    @Override
    public void onStreamStateChanged(int state) {

    }

    @Override
    public void onViewSizeChanged(int width, int height) {

    }

    public void setListener(OnMenuListener l) {
        listener = l;
    }

    private void setupViews() {
        // ARGB colour: white at alpha 0x10, a faint veil over whatever lies behind the menu.
        setBackgroundColor(0x10FFFFFF);

        ivInput = new ImageView(getContext());
        ivAudio = new ImageView(getContext());
        ivOS = new ImageView(getContext());
        ivQuit = new ImageView(getContext());
        ivTouch = new ImageView(getContext());
        ivArrowDown = new ImageView(getContext());
        ivArrowRight = new ImageView(getContext());
        ivArrowDown.setScaleType(ImageView.ScaleType.CENTER);
        ivArrowRight.setScaleType(ImageView.ScaleType.CENTER);
        ivArrowDown.setImageResource(R.drawable.screen_arrow_down);
        ivArrowRight.setImageResource(R.drawable.screen_arrow_right);

        radius = (int) getResources().getDimension(R.dimen.menu_radius);
        button_radius = (int) getResources().getDimension(R.dimen.menu_button_radius);

        // Inflated with no parent, so the root's layout parameters from XML are not applied;
        // onMeasure gives both panels explicit measure specs instead.
        rlOS = (RelativeLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.tab_os, null);
        llInput = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.tab_input, null);

        ivInput.setScaleType(ImageView.ScaleType.CENTER);
        ivAudio.setScaleType(ImageView.ScaleType.CENTER);
        ivQuit.setScaleType(ImageView.ScaleType.CENTER);
        ivTouch.setScaleType(ImageView.ScaleType.CENTER);
        ivOS.setScaleType(ImageView.ScaleType.CENTER);

        ivInput.setBackgroundResource(R.drawable.menu_item_bg);
        ivAudio.setBackgroundResource(R.drawable.menu_item_bg);
        ivQuit.setBackgroundResource(R.drawable.menu_item_bg);
        ivTouch.setBackgroundResource(R.drawable.menu_item_bg);
        ivOS.setBackgroundResource(R.drawable.menu_item_bg);

        ivInput.setImageResource(R.drawable.screen_input_off);
        ivAudio.setImageResource(R.drawable.screen_audio_off);
        ivQuit.setImageResource(R.drawable.screen_fullscreen);
        ivTouch.setImageResource(R.drawable.screen_touch_off);
        ivOS.setImageResource(R.drawable.screen_os_windows);

        ColorStateList stateList =
                getContext().getResources().getColorStateList(R.color.menu_color_states);

        ivOS.setImageTintList(stateList);
        ivTouch.setImageTintList(stateList);

        // Tags double as child indices, so these values must stay in step with the addView order
        // below.
        ivInput.setTag(MENU_INPUT);
        ivQuit.setTag(MENU_QUIT);
        ivTouch.setTag(MENU_TOUCH);
        ivAudio.setTag(MENU_AUDIO);
        ivOS.setTag(MENU_OS);

        // Simple mode shows four buttons a quarter turn apart starting at the top: input at -90
        // degrees, render mode at 0, frame rate at 90 and quit at 180. ivAudio is created but not
        // added, so tags 0 to 3 are exactly child indices 0 to 3.
        if (Setting.instance().simpleUIMode) {
            START_ANGLE = -90;

            ivInput.setBackgroundResource(R.drawable.menu_item_active_bg);
            ivTouch.setBackgroundResource(R.drawable.menu_item_active_bg);
            ivOS.setBackgroundResource(R.drawable.menu_item_active_bg);
            ivOS.setBackgroundResource(R.drawable.menu_item_active_bg);

            ivInput.setFocusableInTouchMode(true);
            ivTouch.setFocusableInTouchMode(true);
            ivOS.setFocusableInTouchMode(true);
            ivOS.setFocusableInTouchMode(true);

            ivOS.setImageResource(R.drawable.screen_search);

            addView(ivInput);
            addView(ivTouch);
            addView(ivOS);
            addView(ivQuit);

            updateFPSStatus();
            updateRenderMode();
        } else {
            // The full layout adds all five buttons in tag order, giving slots 72 degrees apart:
            // input at -18, touch at 54, OS at 126, quit at 198 and audio at 270.
            addView(ivInput);
            addView(ivTouch);
            addView(ivOS);
            addView(ivQuit);
            addView(ivAudio);
        }
        // Added after the buttons and given no tag here, so they sit at indices past the last
        // button, and the tag-driven loops in onLayout, show and dismiss expect them to be
        // untagged.
        addView(ivArrowDown);
        addView(ivArrowRight);
        addView(rlOS);
        addView(llInput);

        // A tap on the background, outside any button, closes the menu with no option; the buttons
        // have their own click listeners, so their taps do not reach this one.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mOption = -1;

                MenuView.this.dismiss();
            }
        });

        ivInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButton((Integer) v.getTag());
            }
        });

        ivAudio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButton((Integer) v.getTag());
            }
        });

        ivQuit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButton((Integer) v.getTag());
            }
        });

        ivTouch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButton((Integer) v.getTag());
            }
        });

        ivOS.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButton((Integer) v.getTag());
            }
        });

        ivOSWindows = rlOS.findViewById(R.id.iv_os_windows);
        ivOSMac = rlOS.findViewById(R.id.iv_os_macos);
        ivOSLinux = rlOS.findViewById(R.id.iv_os_linux);

        ivOSWindows.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each OS entry acts only when it names a different type than the current one, so
                // tapping the selected entry again neither resets the client nor calls
                // onAppChanged. The menu stays open after a change.
                if (StreamClient.instance().getOSType() != StreamClient.OS_TYPE_WINDOWS) {
                    StreamClient.instance().setOSType(StreamClient.OS_TYPE_WINDOWS);
                    updateOSState();
                    if (listener != null)
                        listener.onAppChanged();
                }
            }
        });

        ivOSMac.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StreamClient.instance().getOSType() != StreamClient.OS_TYPE_MACOS) {
                    StreamClient.instance().setOSType(StreamClient.OS_TYPE_MACOS);
                    updateOSState();
                    if (listener != null)
                        listener.onAppChanged();
                }
            }
        });

        ivOSLinux.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StreamClient.instance().getOSType() != StreamClient.OS_TYPE_LINUX) {
                    StreamClient.instance().setOSType(StreamClient.OS_TYPE_LINUX);
                    updateOSState();
                    if (listener != null)
                        listener.onAppChanged();
                }
            }
        });

        txtInputRelativeMouse = llInput.findViewById(R.id.text_input_relative_mouse);
        txtInputAbsoluteMouse = llInput.findViewById(R.id.text_input_absolute_mouse);

        // Chooses relative mouse mode and closes the menu, reporting MENU_RELATIVE_MOUSE to the
        // listener once the dismiss animation ends.
        txtInputRelativeMouse.setOnClickListener(v -> {
            StreamClient.instance().absoluteMouseMode = false;
            updateInputPanelState();

            mOption = MENU_RELATIVE_MOUSE;
            dismiss();
        });
        // Chooses absolute mouse mode and closes the menu with no option; the event below is
        // queued right away, without waiting for the dismiss animation.
        txtInputAbsoluteMouse.setOnClickListener(v -> {
            StreamClient.instance().absoluteMouseMode = true;
            updateInputPanelState();

            mOption = -1;
            dismiss();
            // input event of type 2 with zero payload
            byte[] event = new byte[]{
                    2,
                    0x00,
                    0x00,
                    0x00,
                    0x00};
            StreamClient.instance().enqueueInput(event);
        });

        // The direct call after registration syncs the icons with the client's current flags; it
        // reads ivInput, ivTouch and ivAudio, so it has to follow their creation.
        StreamClient.instance().addListener(this);
        onStreamClientStatusChanged();
    }

    /**
     * Toggles the OS picker; the arrow and panel always change together in setOSPanelVisible, so
     * the arrow's visibility stands for the panel's.
     */
    private void showOSList() {
        setOSPanelVisible(ivArrowDown.getVisibility() != View.VISIBLE);
    }

    /**
     * Stores the tag as the pending option, then either acts in place and keeps the menu open or
     * falls through to dismiss. In simple mode input and frame rate return early, while render
     * mode and quit reach dismiss; in the full layout only quit does.
     */
    private void onClickButton(int type) {
        mOption = type;

        if (Setting.instance().simpleUIMode) {
            if (type == MENU_INPUT) {
                setInputOption();
                return;
            } else if (type == MENU_TOUCH) {
                // No return here: after switching the render mode, control skips the MENU_OS check
                // and closes the menu, reporting MENU_TOUCH.
                setGraphicsOption();
            }
            if (type == MENU_OS) {
                setFPSOption();
                return;
            }
        } else {
            if (type == MENU_AUDIO) {
                setAudioOption();
                return;
            } else if (type == MENU_INPUT) {
                setInputOption();
                return;
            } else if (type == MENU_TOUCH) {
                setTouchMode();
                return;
            } else if (type == MENU_OS) {
                showOSList();
                return;
            }
        }

        this.dismiss();
    }

    /**
     * Flips the client's audio flag and redraws the audio icon; the menu stays open.
     */
    private void setAudioOption() {
        StreamClient sc = StreamClient.instance();
        boolean allow = !sc.isAllowAudio();
        sc.setAllowAudio(allow);

        updateAudioStatus();
    }

    /**
     * Writes the new mode to Setting, passes it to the client, saves the settings, then redraws
     * the icon and asks the client to refresh.
     */
    private void setGraphicsOption() {
        // 0 becomes 1 and any other value becomes 0, so a stored value outside 0 and 1 resets to 0
        // on the first tap.
        int renderMode = Setting.instance().renderMode == 0 ? 1 : 0;
        Setting.instance().renderMode = renderMode;
        StreamClient.instance().changeRenderMode(renderMode);
        Setting.save();

        updateRenderMode();
        StreamClient.instance().refresh();
    }

    /**
     * Cycles 30 to 60 to 0 and back to 30; any other stored value jumps to 30. The value is saved
     * before being passed to the client and shown on ivOS.
     */
    private void setFPSOption() {
        switch (Setting.instance().fps) {
            case 30:
                Setting.instance().fps = 60;
                break;
            case 60:
                Setting.instance().fps = 0;
                break;
            default:
                Setting.instance().fps = 30;
        }
        Setting.save();
        StreamClient.instance().changeFPS(Setting.instance().fps);
        updateFPSStatus();
    }

    /**
     * Flips the client's touch flag, redraws the touch icon and notifies the listener, which must
     * have been set, since it is called without a null check.
     */
    private void setTouchMode() {
        StreamClient sc = StreamClient.instance();
        boolean allow = !sc.isAllowTouch();
        sc.setAllowTouch(allow);

        updateTouchStatus();
        listener.onTouchChanged();

        // Only when touch is turned on is the same five-byte event that the absolute-mouse entry
        // sends queued.
        if (allow) {
            byte[] event = new byte[]{
                    2,
                    0x00,
                    0x00,
                    0x00,
                    0x00};
            StreamClient.instance().enqueueInput(event);
        }
    }

    /**
     * Flips the client's input flag and redraws the input icon, which may also show or hide the
     * input-mode panel when supportAbsoluteMouse is set.
     */
    private void setInputOption() {
        StreamClient sc = StreamClient.instance();
        boolean allow = !sc.isAllowInput();
        sc.setAllowInput(allow);

        updateInputStatus();

        if (mTouchView != null) {
            mTouchView.setScaleEnabled(!allow);
        }
    }

    /**
     * Takes the full size offered by the parent and measures each child itself instead of calling
     * the FrameLayout version. While animating, only its own size is set and the children keep
     * their last measurements.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec sizes are used whatever the mode, so an UNSPECIFIED spec with size 0 yields
        // a 0-by-0 menu.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (animating)
            return;

        // Drops any view Animation attached to the buttons before they are measured; the show and
        // dismiss property animators are not affected by this.
        ivInput.clearAnimation();
        ivQuit.clearAnimation();
        ivAudio.clearAnimation();
        ivTouch.clearAnimation();
        ivOS.clearAnimation();

        // Each button is an exact square of side 2 × button_radius; with button_radius 40 px that
        // is 80 by 80, centred by onLayout on its ring point.
        ivInput.measure(
                MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY));
        ivQuit.measure(
                MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY));
        ivAudio.measure(
                MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY));
        ivTouch.measure(
                MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY));
        ivOS.measure(
                MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY));

        // UNSPECIFIED lets each arrow take the size of its drawable, which onLayout reads back
        // through getMeasuredWidth.
        ivArrowRight.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        ivArrowDown.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        // The OS panel is forced to the tab_os dimensions, while the input panel gets the same
        // numbers only as UNSPECIFIED hints and sizes itself to its content.
        int os_width = (int) getContext().getResources().getDimension(R.dimen.tab_os_width);
        int os_height = (int) getContext().getResources().getDimension(R.dimen.tab_os_height);
        rlOS.measure(
                MeasureSpec.makeMeasureSpec(os_width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(os_height, MeasureSpec.EXACTLY));

        llInput.measure(
                MeasureSpec.makeMeasureSpec(os_width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(os_height, MeasureSpec.UNSPECIFIED));
    }

    /**
     * Runs the FrameLayout pass first, then, unless animating, moves the buttons onto the ring and
     * places the input arrow and panel to the right of it and the OS arrow and panel below it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (animating)
            return;

        int centerX = (right - left) / 2;
        int centerY = (bottom - top) / 2;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Skips untagged children such as the arrows; for the rest the tag is both slot and
            // child index.
            if (child.getTag() == null)
                continue;

            int index = (int) child.getTag();
            // 360 * index is multiplied before dividing, so every slot is a whole number of
            // degrees: in the full layout index 3 gives -18 + 1080 / 5 = 198, and in simple mode
            // index 3 gives -90 + 270 = 180.
            int angle = Setting.instance().simpleUIMode ? START_ANGLE + 360 * index / 4 :
                    START_ANGLE + 360 * index / 5;
            // Offsets are truncated toward zero; with radius 200 and angle 54, cos gives 117 and
            // sin gives 161 pixels.
            int x = (int) (radius * Math.cos(angle / 180.0 * Math.PI));
            int y = (int) (radius * Math.sin(angle / 180.0 * Math.PI));

            View view = getChildAt(index);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();

            // Resets the x and y that the show and dismiss animators wrote, before the button is
            // placed by UiUtils.layoutView.
            view.setX(0);
            view.setY(0);

            // Centres the button on its ring point: with centre (540, 960), button side 80 and
            // offsets 117 and 161, the button's left is 617 and its top 1081.
            UiUtils.layoutView(view,
                    x + centerX - width / 2, y + centerY - height / 2,
                    width, height);
        }

        View arrowRight = ivArrowRight;
        int os_arrow_width = arrowRight.getMeasuredWidth();
        int os_arrow_height = arrowRight.getMeasuredHeight();
        // Places ivArrowRight past the ring's right edge,
        // level with button 0 at START_ANGLE. The gap beyond the button's radius is margin1.
        int os_arrow_left = radius + centerX + button_radius +
                UiUtils.getPixelResource(R.dimen.option_arrow_right_margin1);
        int os_arrow_top = (int) (radius * Math.sin(START_ANGLE / 180.0 * Math.PI)) +
                centerY - os_arrow_height / 2;

        UiUtils.layoutView(arrowRight,
                os_arrow_left, os_arrow_top,
                os_arrow_width, os_arrow_height);

        // The input panel sits at the same height as the input arrow, centred on the height of
        // slot 0, but starts margin2 beyond the ring edge instead of margin1.
        View input = llInput;
        int input_width = input.getMeasuredWidth();
        int input_height = input.getMeasuredHeight();
        int input_left = centerX + radius + button_radius +
                UiUtils.getPixelResource(R.dimen.option_arrow_right_margin2);
        int input_top = (int) (radius * Math.sin(START_ANGLE / 180.0 * Math.PI)) +
                centerY - input_height / 2;

        UiUtils.layoutView(input,
                input_left, input_top,
                input_width, input_height);

        View arrow = ivArrowDown;
        int arrow_width = arrow.getMeasuredWidth();
        int arrow_height = arrow.getMeasuredHeight();
        // radius / 2 is integer division before multiplying by √3, so this is about radius times
        // the sine of 60 degrees; with radius 200 it is 100 × 1.732, truncated to 173. The OS
        // arrow and panel start that far below the centre plus button_radius and a margin.
        int vertical = (int) (radius / 2 * Math.sqrt(3.0));
        // Reads ivOS's x and width as placed by the loop above, so the loop has to run first; the
        // arrow and the OS panel below are both centred horizontally on that button.
        int arrow_left = (int) (ivOS.getX() + ivOS.getWidth() / 2) - arrow_width / 2;
        int arrow_top = centerY + vertical + button_radius +
                UiUtils.getPixelResource(R.dimen.option_arrow_right_margin1);

        UiUtils.layoutView(arrow,
                arrow_left, arrow_top,
                arrow_width, arrow_height);

        View os = rlOS;
        int os_width = os.getMeasuredWidth();
        int os_height = os.getMeasuredHeight();
        int os_left = (int) (ivOS.getX() + ivOS.getWidth() / 2) - os_width / 2;
        int os_top = centerY + vertical + button_radius +
                UiUtils.getPixelResource(R.dimen.option_arrow_right_margin2);

        UiUtils.layoutView(os,
                os_left, os_top,
                os_width, os_height);

    }

    /**
     * Marks the selected entry in the OS picker and puts the matching icon on ivOS; in simple mode
     * ivOS shows the frame rate, so the method returns without touching it. For an OS type
     * matching none of the three, no entry is selected and ivOS keeps its last icon.
     */
    private void updateOSState() {
        if (Setting.instance().simpleUIMode) return;

        ivOSWindows.setSelected(StreamClient.instance().getOSType() == StreamClient.OS_TYPE_WINDOWS);
        ivOSMac.setSelected(StreamClient.instance().getOSType() == StreamClient.OS_TYPE_MACOS);
        ivOSLinux.setSelected(StreamClient.instance().getOSType() == StreamClient.OS_TYPE_LINUX);

        if (StreamClient.instance().getOSType() == StreamClient.OS_TYPE_WINDOWS) {
            ivOS.setImageResource(R.drawable.screen_os_windows);
        }
        if (StreamClient.instance().getOSType() == StreamClient.OS_TYPE_MACOS) {
            ivOS.setImageResource(R.drawable.screen_os_apple);
        }
        if (StreamClient.instance().getOSType() == StreamClient.OS_TYPE_LINUX) {
            ivOS.setImageResource(R.drawable.screen_os_linux);
        }
    }

    /**
     * Shows the active mouse mode in white and the other in grey (0xFF808080); in simple mode the
     * panel's text is left alone.
     */
    private void updateInputPanelState() {
        if (Setting.instance().simpleUIMode) return;

        int disabledColor = 0xFF808080;
        if (StreamClient.instance().absoluteMouseMode) {
            txtInputAbsoluteMouse.setTextColor(0xFFFFFFFF);
            txtInputRelativeMouse.setTextColor(disabledColor);
        } else {
            txtInputAbsoluteMouse.setTextColor(disabledColor);
            txtInputRelativeMouse.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the arrow and panel keep taking part in measure and
     * layout while hidden.
     */
    private void setOSPanelVisible(boolean visible) {
        if (visible) {
            ivArrowDown.setVisibility(VISIBLE);
            rlOS.setVisibility(VISIBLE);
        } else {
            ivArrowDown.setVisibility(INVISIBLE);
            rlOS.setVisibility(INVISIBLE);
        }
    }

    /**
     * Recolours the mode labels on every call, visible or not, so they match absoluteMouseMode
     * when the panel next appears.
     */
    private void setInputPanelVisible(boolean visible) {
        if (visible) {
            ivArrowRight.setVisibility(VISIBLE);
            llInput.setVisibility(VISIBLE);
        } else {
            ivArrowRight.setVisibility(INVISIBLE);
            llInput.setVisibility(INVISIBLE);
        }

        updateInputPanelState();
    }

    /**
     * Does nothing if the menu is already visible or an animation is running. Otherwise it
     * refreshes all state with both side panels hidden, starts each button at the centre and runs
     * a 200 ms animation that swings the buttons out while fading them in.
     */
    public void show() {
        if (getVisibility() == VISIBLE)
            return;

        if (animating)
            return;

        DeviceInfo deviceInfo = StreamClient.instance().getDeviceInfo();

        this.setVisibility(VISIBLE);
        final int radius = this.radius;
        animating = true;

        // updateInputStatus here still sees the supportAbsoluteMouse from the previous show, and
        // the panel is hidden right after anyway; it is revealed, if at all, by the
        // updateInputStatus call when the animation ends, after the flag below has been
        // recomputed.
        updateOSState();
        onStreamClientStatusChanged();
        setOSPanelVisible(false);
        setInputPanelVisible(false);

        // Missing device info or version counts as 0, which leaves absolute mouse unsupported;
        // only versions of 3100 and above enable the panel.
        int version = (deviceInfo != null && deviceInfo.version != null) ? deviceInfo.version.toInteger() : 0;
        supportAbsoluteMouse = version >= 3100;
        if (Setting.instance().simpleUIMode) {
            ivOS.requestFocus();
        }

        int count = getChildCount();
        int targetWidth = this.getWidth();
        int targetHeight = this.getHeight();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getTag() == null)
                continue;

            // Each button starts centred on the view, where the first frame of animatorY also puts
            // it.
            child.setX(targetWidth / 2f - child.getMeasuredWidth() / 2);
            child.setY(targetHeight / 2f - child.getMeasuredWidth() / 2);
        }

        ValueAnimator animatorX = ValueAnimator.ofFloat(0f, 1.0f).setDuration(200);

        // Each button moves on a half circle of radius/2 whose centre is the midpoint between the
        // view's centre and the button's ring point. At -180 the offset points back toward the
        // view's centre and at 0 it points outward. For x with radius 200 and angle -18: the final
        // offset is 190, the midpoint lies 95 right of centre, the offset at -180 is -95, putting
        // the button at the centre, and at 0 it is +95, reaching 190.
        ValueAnimator animatorY = ValueAnimator.ofFloat(-180, 0).setDuration(200);
        animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                int count = getChildCount();

                int centerX = MenuView.this.getWidth() / 2;
                int centerY = MenuView.this.getHeight() / 2;

                float value = (float) va.getAnimatedValue();
                for (int i = 0; i < count; i++) {
                    View child = MenuView.this.getChildAt(i);
                    if (child.getTag() == null)
                        continue;

                    int index = (int) child.getTag();
                    int angle = Setting.instance().simpleUIMode ? START_ANGLE + 360 * index / 4 :
                            START_ANGLE + 360 * index / 5;
                    int absX = (int) (radius * Math.cos(angle / 180.0 * Math.PI));
                    int absY = (int) (radius * Math.sin(angle / 180.0 * Math.PI));

                    View backView = MenuView.this.getChildAt(index);
                    int backOffsetX = backView.getMeasuredWidth();
                    int backOffsetY = backView.getMeasuredHeight();

                    int mx = (absX + centerX + centerX) / 2;
                    int my = (absY + centerY + centerY) / 2;

                    float curAngle = angle + value;
                    int offsetX = (int) (radius * Math.cos(curAngle / 180.0 * Math.PI) / 2);
                    int offsetY = (int) (radius * Math.sin(curAngle / 180.0 * Math.PI) / 2);

                    backView.setX(mx + offsetX - backOffsetX / 2);
                    backView.setY(my + offsetY - backOffsetY / 2);
                }
            }
        });

        // Fades the tagged buttons in step with the swing; the arrows and panels are skipped and
        // stay hidden.
        animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                float value = (float) va.getAnimatedValue();
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = MenuView.this.getChildAt(i);
                    if (child.getTag() == null)
                        continue;

                    child.setAlpha(value);
                }
            }
        });

        // Both animators run together for 200 ms under one decelerating interpolator, so the swing
        // and the fade share the same easing.
        AnimatorSet animatorSet = new AnimatorSet().setDuration(200);
        animatorSet.playTogether(animatorX, animatorY);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            // Reveals the input panel only now, if absolute mouse is supported and input is
            // allowed, and then lets layout place everything at its final position.
            @Override
            public void onAnimationEnd(Animator animation) {
                updateInputStatus();
                endAnimation();
            }

            // On cancel the buttons may be partly faded, so they are made fully opaque before the
            // same finishing steps.
            @Override
            public void onAnimationCancel(Animator animation) {
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = MenuView.this.getChildAt(i);
                    if (child.getTag() == null)
                        continue;
                    child.setAlpha(1.0f);
                }

                updateInputStatus();
                endAnimation();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animatorSet.start();
    }

    /**
     * Clears the flag and requests layout so the measure and layout steps skipped during the
     * animation run again and put every child at its final place.
     */
    private void endAnimation() {
        animating = false;
        requestLayout();
    }


    /**
     * Closes the menu without an option; ignored when the menu is not visible.
     */
    public void hide() {
        if (getVisibility() == VISIBLE) {
            mOption = -1;
            dismiss();
        }
    }

    /**
     * Unless an animation is running, hides both side panels, snaps each button to its ring point
     * and runs the show animation in reverse: the buttons swing into the centre and fade out over
     * 200 ms. A tap that arrives while show is still animating is dropped here, as is a second
     * dismiss.
     */
    private void dismiss() {
        if (animating)
            return;

        animating = true;
        setOSPanelVisible(false);
        setInputPanelVisible(false);

        int width = this.getWidth();
        int height = this.getHeight();
        int count = getChildCount();
        int centerX = width / 2;
        int centerY = height / 2;

        // Sets the start of the swing from the ring geometry, matching where onLayout puts each
        // button.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getTag() == null)
                continue;

            int index = (int) child.getTag();
            int angle = Setting.instance().simpleUIMode ? START_ANGLE + 360 * index / 4 :
                    START_ANGLE + 360 * index / 5;
            int x = (int) (radius * Math.cos(angle / 180.0 * Math.PI));
            int y = (int) (radius * Math.sin(angle / 180.0 * Math.PI));

            View view = getChildAt(index);
            int buttonWidth = view.getMeasuredWidth();
            int buttonHeight = view.getMeasuredHeight();

            view.setX(centerX + x - buttonWidth / 2);
            view.setY(centerY + y - buttonHeight / 2);

        }

        ValueAnimator animatorX = ValueAnimator.ofFloat(1.0f, 0f).setDuration(200);

        // Runs from 0 to -180, the show path backwards: the buttons start on the ring and end at
        // the view's centre.
        ValueAnimator animatorY = ValueAnimator.ofFloat(0f, -180).setDuration(200);
        animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                int count = getChildCount();

                int centerX = MenuView.this.getWidth() / 2;
                int centerY = MenuView.this.getHeight() / 2;

                float value = (float) va.getAnimatedValue();
                for (int i = 0; i < count; i++) {
                    View child = MenuView.this.getChildAt(i);
                    if (child.getTag() == null)
                        continue;

                    int index = (int) child.getTag();
                    int angle = Setting.instance().simpleUIMode ? START_ANGLE + 360 * index / 4 :
                            START_ANGLE + 360 * index / 5;
                    int absX = (int) (radius * Math.cos(angle / 180.0 * Math.PI));
                    int absY = (int) (radius * Math.sin(angle / 180.0 * Math.PI));

                    View backView = MenuView.this.getChildAt(index);
                    int backOffsetX = backView.getMeasuredWidth();
                    int backOffsetY = backView.getMeasuredHeight();

                    int mx = (absX + centerX + centerX) / 2;
                    int my = (absY + centerY + centerY) / 2;

                    float curAngle = angle + value;
                    int offsetX = (int) (radius * Math.cos(curAngle / 180.0 * Math.PI) / 2);
                    int offsetY = (int) (radius * Math.sin(curAngle / 180.0 * Math.PI) / 2);

                    backView.setX(mx + offsetX - backOffsetX / 2);
                    backView.setY(my + offsetY - backOffsetY / 2);
                }
            }
        });

        animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                float value = (float) va.getAnimatedValue();
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = MenuView.this.getChildAt(i);
                    if (child.getTag() == null)
                        continue;

                    child.setAlpha(value);
                }
            }
        });

        AnimatorSet animatorSet = new AnimatorSet().setDuration(200);
        animatorSet.playTogether(animatorX, animatorY);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            // The listener hears about the choice only after the menu is invisible and the flag is
            // clear, so a show called from onMenuSelected is not blocked by its visibility or
            // animation checks.
            @Override
            public void onAnimationEnd(Animator animation) {
                MenuView.this.setVisibility(INVISIBLE);
                endAnimation();

                if (listener != null)
                    listener.onMenuSelected(mOption);
            }

            // A cancelled dismiss leaves the buttons transparent and the menu invisible, and does
            // not call onMenuSelected itself.
            @Override
            public void onAnimationCancel(Animator animation) {
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = MenuView.this.getChildAt(i);
                    if (child.getTag() == null)
                        continue;
                    child.setAlpha(0.0f);
                }

                MenuView.this.setVisibility(INVISIBLE);
                endAnimation();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animatorSet.start();
    }

    /**
     * Receives the menu's outcomes: onMenuSelected gets -1, a MENU_ constant or
     * MENU_RELATIVE_MOUSE after a dismiss, onAppChanged follows a change of OS type in the picker,
     * and onTouchChanged follows each touch toggle.
     */
    public interface OnMenuListener {
        void onMenuSelected(int option);

        void onAppChanged();

        void onTouchChanged();
    }
}

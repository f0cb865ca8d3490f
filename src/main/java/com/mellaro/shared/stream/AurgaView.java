/*
 * Stacks a video surface, a no-source placeholder, a touch layer, an invisible keyboard and a menu
 * in one frame, and keeps them in step with the shared StreamClient singleton. Setup links the
 * touch layer and keyboard to the screen view and the menu to the touch layer, then registers for
 * stream events; detaching from the window unregisters. Measuring fits the screen view to the
 * video aspect ratio given through adjustViewSize, while the other layers fill the frame. Touch
 * and menu callbacks lead to showing the keyboard, switching mouse mode, leaving fullscreen or
 * calling the host's onScan.
 */
package com.mellaro.shared.stream;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.mellaro.shared.MainActivity;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.VideoSourceView;
import com.mellaro.shared.configuration.Setting;

public class AurgaView extends FrameLayout implements
        TouchView.OnTouchListener,
        MenuView.OnMenuListener,
        StreamClient.OnStreamClientListener {

    /**
     * Host callback, fired only from onMenuSelected for MENU_OS while simple UI mode is on.
     */
    public interface OnAurgaViewListener {
        void onScan();
    }

    private OnAurgaViewListener _listener;
    private VideoSourceView viewNoSource;
    private ScreenView screenView;
    private InvisibleKeyboardView keyboardView;
    private TouchView touchView;
    private MenuView menuView;
    private StreamClient client;

    /**
     * Written by toggleFullscreen on every call, including the initial false during setup.
     */
    private boolean mIsFullScreen = false;
    
    /**
     * Zero means the video size is not known yet; while either dimension is zero, onMeasure gives
     * the screen view the whole frame.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    public AurgaView(Context context) {
        super(context);
        setupViews();
    }

    public AurgaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    @SuppressWarnings("unused")
    public AurgaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    @SuppressWarnings("unused")
    public AurgaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupViews();
    }

    @Override
    public void onStreamStateChanged(int state) {
        // CONNECTED hides the placeholder and keeps the screen on; CONNECTED_NO_VIDEO shows it but
        // leaves keep-screen-on as it was; any other state changes nothing.
        if (state == StreamClient.DEVICE_STATE_CONNECTED) {
            viewNoSource.setVisibility(View.INVISIBLE);
            this.setKeepScreenOn(true);
        } else if (state == StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO) {
            viewNoSource.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStreamClientStatusChanged() {
    }

    /***************************************************
     *                    LISTENER
     ***************************************************/

    public void setListener(OnAurgaViewListener listener) {
        _listener = listener;
    }

    /***************************************************
     *                    SETUP VIEWS
     ***************************************************/

    private void setupViews() {
        this.setBackgroundColor(Color.TRANSPARENT);

        viewNoSource = new VideoSourceView(getContext());
        screenView = new ScreenView(getContext());
        touchView = new TouchView(getContext());
        // Linking must come before the layers are used, since touch and keyboard input are tied to
        // the screen view.
        touchView.setScreenView(screenView);
        menuView = new MenuView(getContext());
        menuView.setTouchView(touchView);
        keyboardView = new InvisibleKeyboardView(getContext());
        keyboardView.setScreenView(screenView);
        
        // Add order sets drawing order: later children draw above earlier ones, so the video is at
        // the bottom and the menu on top.
        addView(screenView);
        addView(viewNoSource);
        addView(touchView);
        addView(keyboardView);
        addView(menuView);

        touchView.setListener(this);
        // Hides the touch layer, menu and keyboard at start.
        toggleFullscreen(false);
        menuView.setListener(this);

        // Registering first and then reading the current state lets the placeholder match a
        // connection that already exists, since no change event would arrive for it. Unlike
        // onStreamStateChanged, this does not set keep-screen-on.
        StreamClient.instance().addListener(this);
        int state = StreamClient.instance().getCurrentState();
        if (state == StreamClient.DEVICE_STATE_CONNECTED)
            viewNoSource.setVisibility(View.INVISIBLE);
        else if (state == StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO)
            viewNoSource.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view is gone with its activity; the stream client lets go of it.
        StreamClient.instance().removeListener(this);
    }

    /**
     * Returns the bottom video layer as a SurfaceView.
     */
    public SurfaceView getSurfaceView() {
        return screenView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are taken from the specs whatever their mode, so this view always claims the full
        // offered space.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        keyboardView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        menuView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        if (this.videoWidth == 0 || this.videoHeight == 0) {
            screenView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            touchView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            // Fit the video into the view while keeping its aspect ratio
            float widthRatio = (float)width / (float)this.videoWidth;
            float heightRatio = (float)height / (float)this.videoHeight;

            // Uses the smaller ratio so the video fits on both axes. Example: frame 1920x1200,
            // video 1280x720 gives ratios 1.5 and about 1.67; min 1.5 gives 1920x1080. The int
            // casts truncate.
            int sWidth = (int)(this.videoWidth * Math.min(widthRatio, heightRatio));
            int sHeight = (int)(this.videoHeight * Math.min(widthRatio, heightRatio));

            screenView.measure(MeasureSpec.makeMeasureSpec(sWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(sHeight, MeasureSpec.EXACTLY));

            // The touch layer stays full-frame even when the video is letterboxed.
            touchView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        viewNoSource.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are positioned again with UiUtils.layoutView after FrameLayout's own pass.
        super.onLayout(changed, l, t, r, b);
        int width = r - l;
        int height = b - t;

        int scaleWidth = screenView.getMeasuredWidth();
        int scaleHeight = screenView.getMeasuredHeight();

        // Centres the screen view; in the 1920x1080 inside 1920x1200 example, left is 0 and top is
        // 60. A full-frame screen view gets 0 and 0.
        int left = (width - scaleWidth) / 2;
        int top = (height - scaleHeight) / 2;
        UiUtils.layoutView(screenView, left, top, scaleWidth, scaleHeight);

        int touchWidth = touchView.getMeasuredWidth();
        int touchHeight = touchView.getMeasuredHeight();
        left = (width - touchWidth) / 2;
        top = (height - touchHeight) / 2;
        UiUtils.layoutView(touchView, left, top, touchWidth, touchHeight);

        UiUtils.layoutView(keyboardView, 0, 0, width, height);
        UiUtils.layoutView(viewNoSource, 0, 0, width, height);
        UiUtils.layoutView(menuView, 0, 0, width, height);
    }

    @SuppressWarnings("unused")
    public void toggleFullscreen(boolean fullscreen) {
        mIsFullScreen = fullscreen;
        // Only the touch layer depends on the flag; the menu and keyboard are hidden either way
        // and appear later through onShowMenuView and onShowKeyboard.
        if ( fullscreen ){
            touchView.setVisibility(View.VISIBLE);
            menuView.setVisibility(View.INVISIBLE);
            keyboardView.setVisibility(View.INVISIBLE);
        } else {
            touchView.setVisibility(View.INVISIBLE);
            menuView.setVisibility(View.INVISIBLE);
            keyboardView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onShowMenuView() {
        menuView.show();
    }

    public void dismissMenuView() {
        menuView.hide();
    }

    /***************************************************
     *              IMPLEMENT TouchView.OnTouchListener
     ***************************************************/

    @Override
    public void onShowKeyboard() {
        // A keyboard request is ignored unless the stream client allows input.
        if (StreamClient.instance().isAllowInput()) {
            keyboardView.show();
        }
    }

    /***************************************************
     *                  IMPLEMENT MenuView.OnMenuListener
     ***************************************************/

    @Override
    public void onMenuSelected(int index) {
        if (Setting.instance().simpleUIMode){
            // MENU_OS is acted on only in simple UI mode, and only when a listener is set.
            if (index == MenuView.MENU_OS){
                if (_listener != null)
                    _listener.onScan();
            }
        }
        // The three checks are independent; MENU_QUIT leaves fullscreen only when Setting's
        // activity is a MainActivity.
        if (index == MenuView.MENU_QUIT && Setting.getActivity() instanceof MainActivity){
            ((MainActivity)Setting.getActivity()).exitFullScreen();
        }
        if (index == MenuView.MENU_RELATIVE_MOUSE){
            // Choosing relative mouse makes the touch layer release absolute mouse mode.
            this.touchView.releaseAbsoluteMouse();
        }
    }

    @Override
    public void onAppChanged() {
        // App changes and touch changes both end in the same reset of the touch handler.
        touchView.resetTouchHandler();
    }

    @Override
    public void onTouchChanged() {
        touchView.resetTouchHandler();
    }

    /***************************************************
     *   IMPLEMENT StreamClient.OnStreamClientListener
     ***************************************************/
    @Override
    public void onViewSizeChanged(int width, int height) {
    }

    /**
     * forceLayout drops this view's cached measurement and requestLayout schedules a new pass, so
     * onMeasure runs again with the new video size. Passing zero for either dimension returns the
     * screen view to full-frame.
     */
    public void adjustViewSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        this.forceLayout();
        this.requestLayout();
    }
}

/*
 * Turns finger gestures on a full-screen overlay into remote mouse input, and also forwards key
 * and physical-mouse events, for the stream client singleton. Each touch event goes first to a
 * scale helper and a fling detector, then through a state machine built on the touches list,
 * touchState and the shared cursor_ position. Quick taps are collected and read out later by
 * touchRunnable as clicks, a keyboard request or a menu request. Moves become relative or absolute
 * mouse reports, scroll steps or a held-button drag. setScreenView must be called before the first
 * touch event, because onTouchEvent uses the helper it creates.
 */
package com.mellaro.shared.stream;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;

import com.mellaro.shared.ByteUtils;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.Utils;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.touch.LinuxAndroidTouchHandler;
import com.mellaro.shared.touch.MacOSTouchHandler;
import com.mellaro.shared.touch.PhysicalInputHandler;
import com.mellaro.shared.touch.Touch;
import com.mellaro.shared.touch.TouchHandler;
import com.mellaro.shared.touch.WindowsGeneralTouchHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout that receives touches itself; tap, drag and edge-swipe results reach the host only
 * through the OnTouchListener callbacks.
 */
public class TouchView extends FrameLayout {
    private final String TAG = "TouchView";

    /**
     * Time touchRunnable waits after the last finger lifts; a new touch that starts inside this
     * window cancels it, so quick taps are counted together.
     */
    private static final int TAP_INTERVAL = 300; // ms
    private static final int LONG_PRESS_INTERVAL = 1000; // ms

    /**
     * touchState values: NONE while the gesture is still a tap, 1 for a one-finger cursor move, 2
     * for a two-finger scroll, 3 for a press held still past 400 ms that then drags with the
     * button held.
     */
    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_MOVING_1 = 1;
    private static final int TOUCH_STATE_MOVING_2 = 2;
    private static final int TOUCH_STATE_MOVING_3 = 3;

    private OnTouchListener listener;

    /**
     * One Touch is added per gesture since the last tap batch; touchRunnable reads the whole list
     * and then empties it.
     */
    private List<Touch> touches;
    /**
     * The gesture in progress; it is replaced when activePointers drops to zero and the next event
     * arrives.
     */
    private Touch touch;
    private PointF ptMovingStart;
    private PointF ptMovingLast;
    private PointF velocity;
    private long	ptLastTimestamp;
    private long	tsTouch;

    /**
     * Set once any finger lifts, so later moves in the same gesture are ignored until the next
     * down event.
     */
    private boolean touchReleased;
    private int touchState = TOUCH_STATE_NONE;
    private int min_tap_width;
    private float scaledDensity;

    private VelocityTracker mVelocityTracker = null;

    private TouchHandler mTouchHandler = null;

    public TouchView(Context context) {
        super(context);
        setupViews();
    }

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public TouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews();
    }

    public TouchView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setupViews();
    }

    /**
     * Always closes and drops the old handler first. A new one is made only when both input and
     * touch are allowed, and only for the three known OS types; for any other type the handler
     * stays null and touches are not simulated.
     */
    public void resetTouchHandler() {
        if (mTouchHandler != null)
            mTouchHandler.close();
        mTouchHandler = null;
        StreamClient sc = StreamClient.instance();
        if (!sc.isAllowInput())
            return ;
        if (!sc.isAllowTouch())
            return ;
        int os = sc.getOSType();
        switch (os) {
            case StreamClient.OS_TYPE_WINDOWS:
                mTouchHandler = new WindowsGeneralTouchHandler(this);
                break;
            case StreamClient.OS_TYPE_MACOS:
                mTouchHandler = new MacOSTouchHandler(this);
                break;
            case StreamClient.OS_TYPE_LINUX:
                mTouchHandler = new LinuxAndroidTouchHandler(this);
                break;
        }
    }

    /**
     * Always this view; touchRunnable locks on it, so it shares one monitor with resetTouches and
     * the synchronized add in onTouchEvent.
     */
    public TouchView mTouchView;

    public void setListener(OnTouchListener listener) {
        this.listener = listener;
    }

    private View mScreenView;
    private ScaleViewHelper helper;
    /**
     * Pinch scaling through the helper is turned on only when remote input is not allowed, so a
     * view-only stream can zoom without sending input.
     */
    public void setScreenView(View view) {
        mScreenView = view;
        helper = new ScaleViewHelper(mScreenView);
        helper.setScaleEnabled(!StreamClient.instance().isAllowInput());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The video area is recomputed only when the laid-out size differs from the size saved by
        // the last calculateVideoSize call.
        if (((r-l) != viewSize.x) || ((b-t) != viewSize.y))
                calculateVideoSize();
    }

    private void setupViews() {
        setBackgroundColor(0x01FF0000);

        min_tap_width = UiUtils.getPixel(20);
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // A far-off sentinel position; calculateVideoSize moves the cursor to the centre of the
        // video area when it sees a coordinate below -10000.
        cursor_.set(-100000, -100000);
        touches = new ArrayList<>();
        ptMovingLast = new PointF();
        ptMovingStart = new PointF();
        velocity = new PointF();
        mTouchView = this;
        // Only onFling does any work here; onDown returns true so the detector keeps following the
        // gesture and can report a fling.
        gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.OnGestureListener() {
            private static final int SWIPE_MAX_OFF_PATH = 250;
            private static final int SWIPE_MIN_DISTANCE = 120;
            private static final int SWIPE_THRESHOLD_VELOCITY = 200;

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            // A fling is rejected when its vertical travel is more than a third of the view height
            // or a quarter of the width. Otherwise, a fast horizontal fling (over 200 by the
            // detector's velocity) that starts within UiUtils.getPixel(10) of the left or right
            // edge and moves inward asks for the menu.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    int width = TouchView.this.getWidth();
                    int height = TouchView.this.getHeight();
                    float diffAbs = Math.abs(e1.getY() - e2.getY());
                    float diff = e1.getX() - e2.getX();
                    Log.d(TAG, "" + e1.getX() + "" + width + "" + diff + " velocityX: " + Math.abs(velocityX));
                            if (diffAbs > height / 3) {
                                return false;
                            }
                            if (diffAbs > width / 4) {
                                return false;
                            }
                            // swipe in from the left edge
                            if (diff < 0 && e1.getX() < UiUtils.getPixel(10) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                // The edge fling is reported as handled even when there is no
                                // listener or simple UI mode is on; then no menu is shown.
                                if (TouchView.this.listener == null) {
                                    return true;
                                }
                                if (Setting.instance().simpleUIMode)
                                    return true;
                                TouchView.this.listener.onShowMenuView();
                                return true;
                            }

                            // swipe in from the right edge
                            if (diff > 0 && width - e1.getX() < UiUtils.getPixel(10) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                if (TouchView.this.listener == null) {
                                    return true;
                                }
                                if (Setting.instance().simpleUIMode)
                                    return true;
                                TouchView.this.listener.onShowMenuView();
                                return true;
                            }

                } catch (Exception e) {
                }
                return false;
            }
        });
    }

    /**
     * Gives the number of fingers still down: on ACTION_UP or ACTION_POINTER_UP the lifting
     * pointer is still counted by getPointerCount, so one is taken off, and the final ACTION_UP
     * gives 0.
     */
    private int getPressedCount(MotionEvent event) {
        int pressedCount = event.getPointerCount();
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
            pressedCount--;

        return pressedCount;
    }

    /**
     * Goes up only on ACTION_DOWN and down only on ACTION_UP, so it tracks whether a gesture is in
     * progress rather than the number of fingers.
     */
    private int activePointers = 0;

    /**
     * Reads the tap batch once TAP_INTERVAL passes with no new touch. Every Touch must have the
     * same finger count (tapCount), or nothing happens. For example, two quick one-finger taps
     * leave two entries with tapCount 1, which gives a left double click. One two-finger tap gives
     * a right click and two of them show the keyboard. A single three-finger tap shows the menu
     * unless simple UI mode is on.
     */
    private Runnable touchRunnable = new Runnable() {
        @Override
        public void run() {
            int pointers = 0;
            int tapCount = 0;
            synchronized (mTouchView) {
                for (Touch t : touches) {
                    if (pointers == 0)
                        pointers = t.tapCount;
                    if (pointers != t.tapCount) {
                        // taps with different finger counts are ignored
                        pointers = 0;
                        break;
                    }

                    tapCount++;
                }
                // The list is cleared before any action runs, so a touch that starts later begins
                // a new batch.
                resetTouches();

                if (pointers == 1) {
                    if (tapCount == 1)
                        mouseLeftClick();
                    if (tapCount == 2)
                        mouseLeftDoubleClick();
                }
            }

            if (pointers == 2) {
                if (tapCount == 1)
                    mouseRightClick();
                if (tapCount == 2 && TouchView.this.listener != null) {
                    TouchView.this.listener.onShowKeyboard();
                }
            }

            if (pointers == 3 && tapCount == 1 && TouchView.this.listener != null) {
                if (Setting.instance().simpleUIMode)
                    return ;
                TouchView.this.listener.onShowMenuView();
            }
        }
    };

    /**
     * Waits, checking every 10 ms, until input is allowed, then puts the same 9-byte packet on the
     * input queue every 100 ms and never returns.
     */
    private Runnable inputRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] data = new byte[9];
            data[0] = 0x01;
            data[3] = 0x2c;
            StreamClient sc = StreamClient.instance();
            while (!sc.isAllowInput()) {
                Utils.sleep(10);
            }

            while (true) {
                sc.enqueueInput(data);
                Utils.sleep(100);
            }
        }
    };

    private void resetTouches() {
        synchronized (this) {
            touches.clear();
        }
    }

    public interface OnTouchListener {
        void onShowMenuView();
        void onShowKeyboard();
    }

    /**
     * Clicks are skipped in touch mode, where the touch handler forwards raw touches instead. In
     * absolute mode, press and release reports are sent at the current cursor position; otherwise
     * one 5-byte report is queued.
     */
    private void mouseLeftClick() {
        StreamClient sc = StreamClient.instance();
        if (sc.isAllowTouch())
            return;
        if (sc.absoluteMouseMode) {
            sendAbsoluteMouseEvent((byte)0x01, (byte)0);
            sendAbsoluteMouseEvent((byte)0x00, (byte)0);
        } else {
            byte[] data = new byte[5];
            data[0] = 0x14;
            data[1] = 0x01;
            sc.enqueueInput(data);
        }
    }

    /**
     * The same as a single click, sent twice in a row.
     */
    private void mouseLeftDoubleClick() {
        StreamClient sc = StreamClient.instance();
        if (sc.isAllowTouch())
            return;
        if (sc.absoluteMouseMode) {
            sendAbsoluteMouseEvent((byte)0x01, (byte)0);
            sendAbsoluteMouseEvent((byte)0x00, (byte)0);
            sendAbsoluteMouseEvent((byte)0x01, (byte)0);
            sendAbsoluteMouseEvent((byte)0x00, (byte)0);
        } else {
            byte[] data = new byte[5];
            data[0] = 0x14;
            data[1] = 0x01;
            sc.enqueueInput(data);
            sc.enqueueInput(data);
        }
    }

    /**
     * Sends a no-button absolute report at the cursor, for example so that a held drag button can
     * be released from outside the view.
     */
    public void releaseAbsoluteMouse() {
        sendAbsoluteMouseEvent((byte)0x00, (byte)0);
    }

    private void mouseRightClick() {
        StreamClient sc = StreamClient.instance();
        if ( sc.isAllowTouch())
            return;
        if (sc.absoluteMouseMode) {
            sendAbsoluteMouseEvent((byte)0x02, (byte)0);
            sendAbsoluteMouseEvent((byte)0x00, (byte)0);
        } else {
            byte[] data = new byte[5];
            data[0] = 0x14;
            data[1] = 0x02;
            sc.enqueueInput(data);
        }
    }

    /**
     * Cursor position in view pixels inside videoArea; one-finger moves and drags change it, and
     * absolute reports are built from it.
     */
    private PointF cursor_ = new PointF();
    private PointF last_pos = new PointF();
    /**
     * The video's letterboxed size in view pixels, placed at the view's top-left corner; only
     * right and bottom are used as bounds.
     */
    private RectF videoArea = new RectF();
    private PointF videoSize = new PointF();
    private PointF viewSize = new PointF();
    private long ts_absolute_mouse_event = 0;
    private byte[] last_absolute_mouse_report = new byte[7];
    /**
     * Clamps the cursor to videoArea and scales it to 0..32767 on each axis. In a non-scroll
     * report the button byte is set; it is dropped when less than 10 ms has passed since
     * ts_absolute_mouse_event and the button byte equals the one in last_absolute_mouse_report. A
     * scroll report carries the scroll byte and leaves the button byte at 0.
     */
    private void sendAbsoluteMouseEvent(byte buttonStatus, byte scroll) {
        StreamClient sc = StreamClient.instance();
        if (!sc.isAllowInput() || sc.isAllowTouch())
            return ;
        calculateVideoSize();
        long ts = System.currentTimeMillis();

        if (cursor_.x < 0)
            cursor_.x = 0;
        if (cursor_.x > videoArea.right)
            cursor_.x = videoArea.right;

        if (cursor_.y < 0)
            cursor_.y = 0;
        if (cursor_.y > videoArea.bottom)
            cursor_.y = videoArea.bottom;

        // For example, with cursor x 540 and videoArea.right 1080, x becomes (540 / 1080) * 32767
        // = 16383.
        int x = (int)(((double)cursor_.x / videoArea.right) * 32767.0);
        int y = (int)(((double)cursor_.y / videoArea.bottom) * 32767.0);

        byte[] data = new byte[7];
        data[0] = 0x04;
        ByteUtils.shortToBytes((short)x, data, 2);
        ByteUtils.shortToBytes((short)y, data, 4);
        if (scroll == 0) {
            data[1] = buttonStatus;
            if (((ts - ts_absolute_mouse_event) < 10) && (buttonStatus == last_absolute_mouse_report[1])) {
                return ;
            }
        } else {
            data[6] = scroll;
        }
        ByteUtils.copyBytes(last_absolute_mouse_report, 0, data, 0,7);
        StreamClient.instance().enqueueInput(data);
        return ;
    }

    /**
     * Relative deltas are clamped to -127..127 so each fits in one signed byte. In absolute mode
     * the deltas are not sent: the report uses cursor_, which the caller has already moved.
     */
    private void mouseMove(byte buttonStatus, int dx, int dy) {
        StreamClient sc = StreamClient.instance();
        if (sc.isAllowTouch())
            return;

        int delta_max = 127;
        if (dx > delta_max) dx = delta_max;
        if (dy > delta_max) dy = delta_max;
        if (dx < -delta_max) dx = -delta_max;
        if (dy < -delta_max) dy = -delta_max;

        byte[] data = new byte[5];
        data[0] = 0x02;
        data[1] = buttonStatus;
        data[2] = (byte)dx;
        data[3] = (byte)dy;
        if (sc.absoluteMouseMode) {
            sendAbsoluteMouseEvent(buttonStatus, (byte)0);
        } else {
            Log.w(TAG, String.format("Move %d  %d", dx, dy));
            sc.enqueueInput(data);
        }
    }

    /**
     * Each call is a single scroll step of -1, and mouseScrollDown's is +1, sent either as a
     * relative report or as the scroll byte of an absolute report.
     */
    private void mouseScrollUp() {
        StreamClient sc = StreamClient.instance();
        if (sc.isAllowTouch())
            return ;
        byte[] data = new byte[5];
        data[0] = 0x02;
        data[4] = (byte)-1;
        if (sc.absoluteMouseMode) {
            sendAbsoluteMouseEvent((byte)0, data[4]);
        } else {
            sc.enqueueInput(data);
        }
    }

    private void mouseScrollDown() {
        StreamClient sc = StreamClient.instance();
        if (sc.isAllowTouch())
            return ;
        byte[] data = new byte[5];
        data[0] = 0x02;
        data[4] = (byte)1;
        if (sc.absoluteMouseMode) {
            sendAbsoluteMouseEvent((byte)0, data[4]);
        } else {
            sc.enqueueInput(data);
        }
    }

    public void setScaleEnabled(boolean enabled) {
        helper.setScaleEnabled(enabled);
    }

    /**
     * Fits the stream's aspect ratio inside the view. For example, video 1920x1080 gives ry
     * 0.5625; a 2400x1080 view gives cy 0.45. Since ry > cy, the height is kept and w = 1080 /
     * 0.5625 = 1920. A 1080x2400 view instead keeps w = 1080 and gets h = 607. A zero view or
     * video width returns early and leaves videoArea unchanged.
     */
    private void calculateVideoSize() {
        videoSize.set(StreamClient.instance().getWidth(), StreamClient.instance().getHeight());
        viewSize.set(getWidth(), getHeight());
        if (viewSize.x == 0 || videoSize.x == 0)
            return ;

        float ry = videoSize.y / videoSize.x;
        float cy = viewSize.y / viewSize.x;
        int w = (int)viewSize.x;
        int h = (int)viewSize.y;

        if (ry > cy) {
            w = (int)(h / ry);
        } else {
            h = (int)(w * ry);
        }
        if (w > viewSize.x)
            w = (int)viewSize.x;
        if (h > viewSize.y)
            h = (int)viewSize.y;
        videoArea.left = 0; videoArea.top = 0;
        videoArea.right = w;
        videoArea.bottom = h;
        // Only the first fit after setupViews moves the sentinel cursor to the centre; later fits
        // keep the cursor where it is.
        if (cursor_.x < -10000 || cursor_.y < -10000) {
            cursor_.x = videoArea.right / 2;
            cursor_.y = videoArea.bottom / 2;
        }
    }

    private GestureDetector gestureDetector = null;

    /**
     * Moves cursor_ by the finger's travel since last_pos and clamps it to videoArea. It sends
     * nothing and works only during a one-finger move in absolute mode, with input allowed and
     * touch mode off.
     */
    private void processAbsoluteMouseMove(MotionEvent event) {
        double videoW = StreamClient.instance().getWidth();
        double videoH = StreamClient.instance().getHeight();
        float x = event.getX();
        float y = event.getY();

        if (touch.tapCount != 1 || touchState == TOUCH_STATE_NONE)
            return ;

        if ((videoW == 0) || (videoH == 0))
            return ;

        if (!StreamClient.instance().isAllowInput() || StreamClient.instance().isAllowTouch())
            return ;

        if (!StreamClient.instance().absoluteMouseMode)
            return ;

        if ((videoW != videoSize.x) || (videoH != videoSize.y)) {
            calculateVideoSize();
        }

        // last_pos is set when one-finger moving begins, so the first delta is measured from that
        // point.
        double deltaX = x - last_pos.x;
        double deltaY = y - last_pos.y;
        last_pos.set(x, y);
        cursor_.x += deltaX;
        cursor_.y += deltaY;

        if (cursor_.x < 0)
            cursor_.x = 0;
        if (cursor_.x > videoArea.right)
            cursor_.x = videoArea.right;

        if (cursor_.y < 0)
            cursor_.y = 0;
        if (cursor_.y > videoArea.bottom)
            cursor_.y = videoArea.bottom;

        return ;
    }

    /**
     * Handles mouse-tool events first and then finger gestures; every path returns true, so the
     * view consumes all events it receives.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        helper.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        int pointerCount = getPressedCount(event);

        int actionIndex = event.getActionIndex();
        int action = event.getActionMasked();
        int activePointerId = event.getPointerId(actionIndex);

        // Only the first pointer's tool type is checked; a mouse pointer's moves go to
        // PhysicalInputHandler and all its other actions are consumed and dropped.
        int toolType = event.getToolType(0);

        StreamClient sc = StreamClient.instance();

        if (toolType == MotionEvent.TOOL_TYPE_MOUSE) {
            if (action == MotionEvent.ACTION_MOVE) {
                PhysicalInputHandler.instance().processMouse(event);
            }
            return true;
        }

        float x = event.getX();
        float y = event.getY();
        int width = sc.getWidth();
        int height = sc.getHeight();

        long ts = System.currentTimeMillis();

        // 第一个事件，一定是 action_down
        if (activePointers <= 0) {
            activePointers = 0;
            touchState = TOUCH_STATE_NONE;

            removeCallbacks(touchRunnable);
            // A new Touch records its start time and first position; the start position is the
            // reference for the min_tap_width test.
            touch = new Touch();
            touch.touchStartTime = ts;

            ptLastTimestamp = ts;
            tsTouch = ts;
            touch.x = x;
            touch.y = y;
            synchronized (this) {
                touches.add(touch);
            }
            Log.d(TAG, String.format("Touch Began x %f y %f", x, y));
        }

        // keep the highest number of fingers seen during this touch
        if (pointerCount > touch.tapCount)
            touch.tapCount = pointerCount;
        // record the end time on release, otherwise drop events closer than 20 ms
        if (pointerCount == 0) {
            touch.touchEndTime = System.currentTimeMillis();
        } else {
            // Release-type actions always get through, so the up and cancel handling below is
            // never throttled away.
            if ((touch.lastEventTime == 0) || (event.getEventTime() - touch.lastEventTime >= 20) || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_BUTTON_RELEASE) {
                touch.lastEventTime = event.getEventTime();
            } else {
                return true;
            }
        }
        // In touch mode every event that gets past the throttle is also forwarded raw, while the
        // mouse methods return early.
        if (mTouchHandler != null)
            mTouchHandler.simulateTouch(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger does not change activePointers; the velocity tracker is
                // restarted on each down so earlier fingers' motion is not mixed in.
                if (action == MotionEvent.ACTION_DOWN)
                    activePointers++;
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }
                mVelocityTracker.addMovement(event);
                touchReleased = false;
            }
            return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (action == MotionEvent.ACTION_UP)
                    activePointers--;
                touchReleased = true;
                if (!TextUtils.isEmpty("") && listener != null) {
                    listener.onShowMenuView();
                }

            // activePointers reaching zero means the gesture has ended, even if ACTION_POINTER_UP
            // events came first.
            if (activePointers == 0) {
                Log.d(TAG, "Touch Ended");

                // 如果不是拖动行为，点压结束后介入长按定时
                if (touchState == TOUCH_STATE_NONE)
                {
                    removeCallbacks(touchRunnable);

                    // In simple UI mode any single touch that ends as a tap asks for the menu,
                    // before the long-press test.
                    if (touches.size() == 1) {
                        if (Setting.instance().simpleUIMode && listener != null) {
                            listener.onShowMenuView();
                        }

                        // A lone tap held over LONG_PRESS_INTERVAL (1000 ms) with one to three
                        // fingers is dropped without any click.
                        if (ts - touches.get(0).touchStartTime > LONG_PRESS_INTERVAL && touches.get(0).tapCount >= 1 && touches.get(0).tapCount <= 3) {
                            resetTouches();
                            return true;
                        }
                    }

                    // Running the batch later lets a following tap cancel this post and join the
                    // same batch, which is how double taps are counted.
                    postDelayed(touchRunnable, TAP_INTERVAL);
                }
                else
                {
                    // A move gesture never counts as a tap; a drag in MOVING_3 also sends a
                    // release with no button held.
                    resetTouches();

                    if (touchState == TOUCH_STATE_MOVING_3) {
                        if (sc.absoluteMouseMode) {
                            sendAbsoluteMouseEvent((byte)0x00, (byte)0);
                        } else {
                            mouseMove((byte) 0, 0, 0);
                        }
                    }

                    touchState = TOUCH_STATE_NONE;
                }
            }
            return true;
            case MotionEvent.ACTION_MOVE: {
                // computeCurrentVelocity(1, 1) gives pixels per millisecond, capped at 1 on each
                // axis.
                mVelocityTracker.addMovement(event);
                // When you want to determine the velocity, call
                // computeCurrentVelocity(). Then call getXVelocity()
                // and getYVelocity() to retrieve the velocity for each pointer ID.
                mVelocityTracker.computeCurrentVelocity(1, 1);
                velocity.x = mVelocityTracker.getXVelocity(activePointerId);
                velocity.y = mVelocityTracker.getYVelocity(activePointerId);

                // Velocity is still tracked, but once a finger has lifted the remaining fingers do
                // not start or continue a move.
                if (touchReleased)
                    return true;

                // Until a state is chosen, move events only classify the gesture; no input is sent
                // for them.
                if (touchState == TOUCH_STATE_NONE) {
                    // detect the motion type
                    float dx = event.getX(0);
                    float dy = event.getY(0);
                    // Only pointer 0's distance from the start point is tested. Three fingers that
                    // move stay in NONE and can still end as a tap.
                    if ((Math.abs(dx - touch.x) > min_tap_width) || (Math.abs(dy - touch.y) > min_tap_width)) {
                        ptMovingStart.set(x, y);
                        ptMovingLast.set(x, y);
                        ptLastTimestamp = ts;
                        if (touch.tapCount == 1) {
                            touchState = TOUCH_STATE_MOVING_1;
                            last_pos.set(x, y);
                            Log.d(TAG, "Begin Moving 1");
                        }
                        if (touch.tapCount == 2) {
                            touchState = TOUCH_STATE_MOVING_2;
                            Log.d(TAG, "Begin Moving 2");
                        }
                    } else {
                        // A finger held within min_tap_width for over 400 ms becomes a button-held
                        // drag, whatever the finger count.
                        if (ts - touch.touchStartTime > 400) {
                            touchState = TOUCH_STATE_MOVING_3;
                            Log.w(TAG, "Long Press");

                            ptMovingStart.set(x, y);
                            ptMovingLast.set(x, y);
                            ptLastTimestamp = ts;
                        }
                    }
                    return true;
                }

                // Deltas are taken between successive accepted events, which the 20 ms throttle
                // keeps at least 20 ms apart.
                float dx = x - ptMovingLast.x;
                float dy = y - ptMovingLast.y;
                ptMovingLast.set(x, y);
                ptLastTimestamp = ts;

                // one finger move
                if (touchState == TOUCH_STATE_MOVING_1 && (width > 0 || height > 0)) {
                    //move mouse
                    cursor_.x += dx;
                    cursor_.y += dy;

                    // Faster moves go further: at 0.5 px/ms the delta is multiplied by 1.4, and
                    // the velocity cap of 1 limits the factor to 1.9.
                    if (Math.abs(velocity.x) > 0.1)
                        dx *= (1 + Math.abs(velocity.x) - 0.1f);
                    if (Math.abs(velocity.y) > 0.1)
                        dy *= (1 + Math.abs(velocity.y) - 0.1f);

                    // Converts view pixels to stream pixels. For example, a 1200x540 view and a
                    // 1920x1080 stream give min(0.625, 0.5) = 0.5, so a 10 px finger move becomes
                    // 20.
                    dx /= Math.min((float) getWidth() / (float) width, (float) getHeight() / (float) height);
                    dy /= Math.min((float) getWidth() / (float) width, (float) getHeight() / (float) height);
                    mouseMove((byte) 0, (int) dx, (int) dy);
                }

                // two finger move
                if (touchState == TOUCH_STATE_MOVING_2) {
                    //move mouse
                    dx /= scaledDensity;
                    dy /= scaledDensity;
                    //滑动距离
                    if (Math.abs(dy) > (Math.abs(dx) + 1)) {
                        // One scroll step per accepted event, and only when the vertical travel
                        // exceeds the horizontal travel by more than one density-scaled unit.
                        if (dy > 0) {
                            mouseScrollDown();
                        } else {
                            mouseScrollUp();
                        }
                    }
                }

                // Unlike the one-finger move, a drag gets no velocity boost; it uses button byte 1
                // and keeps the button held until the gesture ends.
                if (touchState == TOUCH_STATE_MOVING_3 && width > 0 && height > 0) {
                    cursor_.x += dx;
                    cursor_.y += dy;
                    //move mouse
                    mouseMove((byte) 1,
                            (int) (dx / Math.min((float) getWidth() / (float) width, (float) getHeight() / (float) height)),
                            (int) (dy / Math.min((float) getWidth() / (float) width, (float) getHeight() / (float) height)));
                }
            }
            return true;
            case MotionEvent.ACTION_CANCEL: {
                // Cancel ends the gesture at once: the counter and the tap batch are reset
                // whatever the finger count.
                touchReleased = true;
                activePointers = 0;
                resetTouches();

                // pointerCount here is the count before any lift, so three fingers still down ask
                // for the menu.
                if (pointerCount == 3 && listener != null) {
                    listener.onShowMenuView();
                }

                //停止所有action，重新定义
                if (pointerCount <= 1) {
                    // With at most one finger down, any pending tap batch is cancelled and a held
                    // drag is released.
                    removeCallbacks(touchRunnable);
                    if (touchState == TOUCH_STATE_MOVING_3) {
                        if (sc.absoluteMouseMode) {
                            sendAbsoluteMouseEvent((byte)0x00, (byte)0);
                        } else {
                            mouseMove((byte) 0, 0, 0);
                        }
                    }
                    touchState = TOUCH_STATE_NONE;
                }
            }
            return true;
            default:
                return true;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only keyboard-source keys are forwarded; the event still reaches the superclass, so
        // normal key handling goes on.
        if ((event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
            PhysicalInputHandler.instance().processKeyboard(event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
            PhysicalInputHandler.instance().processKeyboard(event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}

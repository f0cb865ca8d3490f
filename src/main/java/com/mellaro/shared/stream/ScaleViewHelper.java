/*
 * Lets the user pinch to zoom and drag one wrapped view. onTouchEvent feeds each touch event to a
 * scale detector and, for single-finger moves outside a pinch, to a scroll detector. The two share
 * mScale and mZooming: a pinch raises the flag, which blocks drags until the final ACTION_UP. Zoom
 * is applied as a zero-length ScaleAnimation and drags as view translation; setScaleEnabled(false)
 * animates both back to the unscaled state.
 */
package com.mellaro.shared.stream;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * view缩放辅助实现类
 */
public class ScaleViewHelper {
    private View mView;

    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    /**
     * Current zoom level, kept between MIN_SCALE_FACTOR and MAX_SCALE_FACTOR by onScale and set
     * back to 1 when scaling is disabled.
     */
    private float mScale = 1;
    private static final float MIN_SCALE_FACTOR = 1.0f;
    private static final float MAX_SCALE_FACTOR = 4.0f;

    /**
     * Raised by onScale and cleared in onTouchEvent, so a pinch that ends with one finger still
     * down does not turn into a drag.
     */
    private boolean mZooming = false;

    /**
     * Height in pixels of a strip at the bottom of the root view where drags may not start; on Q
     * and later it also lets the view move up by that much more.
     */
    private int mBottomPadding = 0;

    /**
     * Set by any pinch or drag, so setScaleEnabled(false) only resets a view that was changed.
     */
    private boolean mViewScaled = false;

    /**
     * Size of a rectangle at the left edge, just above the bottom padding strip, where drags may
     * not start; checked only when both sides are positive.
     */
    private int mKeyCombinationBarWidth = 0;
    private int mKeyCombinationBarHeight = 0;

    /**
     * While false, onTouchEvent ignores every event.
     */
    private boolean mScaleEnabled = false;

    public ScaleViewHelper(final View view) {
        mView = view;

        mScaleGestureDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the ratio since the previous event, so the change is added to
                // mScale rather than multiplied: a factor of 1.1 turns 2.0 into 2.1.
                float scaleFactor = detector.getScaleFactor() - 1; // 缩放
                // Drags stay off until the last finger lifts.
                mZooming = true;

                float fromScaleX = mScale;
                float fromScaleY = mScale;

                mScale += scaleFactor;

                // Example: 3.95 plus 0.1 gives 4.05, which is cut to 4.0.
                if (mScale < MIN_SCALE_FACTOR) {
                    mScale = MIN_SCALE_FACTOR;
                }

                if (mScale > MAX_SCALE_FACTOR) {
                    mScale = MAX_SCALE_FACTOR;
                }

                // The animation runs from the previous scale (held in fromScaleX/fromScaleY) to the new
                // one, around the pinch focus. It has zero duration and fill-after, so the view
                // simply stays at the new scale.
                ScaleAnimation scaleAnimation = new ScaleAnimation(fromScaleX, mScale, fromScaleY, mScale, detector.getFocusX(), detector.getFocusY());
                scaleAnimation.setDuration(0);
                scaleAnimation.setFillAfter(true);
                mView.startAnimation(scaleAnimation);

                mViewScaled = true;
                return true;
            }
        });

        mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                try {
                    if (mZooming) {
                        return false;
                    }

                    float newXPosition;
                    float newYPosition;
                    int viewHeight = mView.getRootView().getHeight();
                    Rect visibleRect = new Rect();
                    mView.getGlobalVisibleRect(visibleRect);
                    float currentXPosition = 0;
                    float currentYPosition = 0;
                    Matrix matrix = null;
                    float minX, maxX, minY, maxY;
                    // getAnimationMatrix exists only from Q; on older versions matrix stays null
                    // and both current positions stay 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        matrix = mView.getAnimationMatrix();
                    }
                    float[] matrixValues = new float[9];

                    if (matrix != null) {
                        matrix.getValues(matrixValues);
                        // Indices 2 and 5 of an android.graphics.Matrix hold the X and Y
                        // translation.
                        currentXPosition = matrixValues[2];
                        currentYPosition = matrixValues[5];
                    }
                    int yBound = viewHeight - mBottomPadding;

                    // Only the gesture's starting point is checked, so a drag that begins above
                    // the strip may move into it.
                    if (e1.getY() > yBound) {
                        return false; // No fwd. pass to other views
                    }
                    if (mKeyCombinationBarWidth > 0 && mKeyCombinationBarHeight > 0) {
                        int key_bar_y_min = yBound - mKeyCombinationBarHeight;
                        int key_bar_y_max = yBound;
                        int key_bar_x_max = mKeyCombinationBarWidth;
                        if (e1.getY() >= key_bar_y_min && e1.getY() <= key_bar_y_max && e1.getX() < key_bar_x_max) {
                            return false; // No fwd. pass to other views
                        }
                    }

                    int currentViewWidth = mView.getWidth();
                    int currentViewHeight = mView.getHeight();

                    float newViewWidth = currentViewWidth * mScale;
                    float newViewHeight = currentViewHeight * mScale;

                    // How far the scaled content extends beyond the view: width 1000 at scale 2
                    // gives 1000.
                    maxX = newViewWidth - currentViewWidth;
                    maxY = newViewHeight - currentViewHeight;

                    float oldTranslationX = mView.getTranslationX();
                    float oldTranslationY = mView.getTranslationY();

                    // distanceX and distanceY are the previous position minus the current one, so
                    // subtracting them moves the view with the finger.
                    newXPosition = oldTranslationX - distanceX;
                    newYPosition = oldTranslationY - distanceY;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // 拖动范围按当前动画矩阵的平移量和缩放比例计算
                        minY = (0 - currentYPosition - maxY) / mScale;
                        // Example with no matrix translation, width 1000 and scale 2: X is held
                        // between -500 and 0.
                        minX = (0 - currentXPosition - maxX) / mScale;
                        maxY = (0 - currentYPosition) / mScale;
                        maxX = (0 - currentXPosition) / mScale;
                        // Height 600, scale 2, padding 100: minY becomes -300 - 50 = -350, while
                        // maxY stays 0.
                        float paddingOffset = -mBottomPadding;
                        paddingOffset = paddingOffset / mScale;
                        minY = minY + paddingOffset;
                        if (newYPosition > maxY) {
                            newYPosition = maxY;
                        }
                        if (newYPosition < minY) {
                            newYPosition = minY;
                        }
                        if (newXPosition > maxX) {
                            newXPosition = maxX;
                        }
                        if (newXPosition < minX) {
                            newXPosition = minX;
                        }
                    } else if (mScale == MIN_SCALE_FACTOR && mBottomPadding == 0) {
                        // Before Q this is the only limit: an unscaled view without padding cannot
                        // move, and in other cases the translation is left as computed.
                        newXPosition = 0;
                        newYPosition = 0; // no scaling means no translation allowed
                    }
                    mView.setTranslationX(newXPosition);
                    mView.setTranslationY(newYPosition);
                    mViewScaled = true;
                    return true;
                } catch (Exception e) {
                    // A failure here returns false, so the scroll detector treats the event as not
                    // handled.
                    return false;
                }
            }
        });
    }

    /**
     * 设置底部padding
     */
    public void setBottomPadding(int bottomPadding) {
        mBottomPadding = bottomPadding;
    }

    /**
     * 设置键盘遮盖view区域的尺寸
     */
    public void setKeyCombinationBarSize(int width, int height) {
        mKeyCombinationBarWidth = width;
        mKeyCombinationBarHeight = height;
    }

    /**
     * 设置是否允许缩放/拖动
     */
    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
        if (!enabled) {
            // Nothing happens if the view was never pinched or dragged, so disabling an untouched
            // view leaves its animation alone.
            if (mViewScaled) {
                if (mScale != 1) {
                    mView.setTranslationX(0);
                    mView.setTranslationY(0);

                    float fromScaleX = mScale;
                    float fromScaleY = mScale;

                    // Shrinks back to 1 around the top-left corner over 200 ms after translation
                    // has already been reset to 0.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(fromScaleX, 1, fromScaleY, 1, 0, 0);
                    scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Clearing the finished animation removes the fill-after transform, so
                            // no leftover scale stays on the view.
                            mView.clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    scaleAnimation.setDuration(200);
                    scaleAnimation.setFillAfter(true);
                    mView.startAnimation(scaleAnimation);
                } else {
                    mView.clearAnimation();
                }
                mViewScaled = false;
                // Set at once, before the 200 ms animation ends.
                mScale = 1;
            }
        }
    }

    /**
     * 触摸拖动事件
     */
    public void onTouchEvent(MotionEvent ev) {
        if (!mScaleEnabled) {
            return;
        }
        int pointerCount = ev.getPointerCount();

        int action = ev.getAction();

        // The scale detector gets every event, including multi-finger ones, so it can follow the
        // whole pinch.
        mScaleGestureDetector.onTouchEvent(ev);
        if (pointerCount == 1 && !mZooming) {
            mGestureDetector.onTouchEvent(ev);
        }

        if (action == MotionEvent.ACTION_UP) {
            // ACTION_UP is reported when the final finger lifts; only then may drags begin again.
            if (pointerCount <= 1) {
                mZooming = false;
            }
        }
    }
}

package com.mellaro.shared.touch;

import android.view.MotionEvent;
import android.view.View;

public abstract class TouchHandler {
    protected boolean mUseStylus = false;
    /**
     * Time of the previous handled event, in milliseconds.
     */
    protected long tsTouch;
    protected View mView;

    public TouchHandler(View view)
    {
        mView = view;
    }

    public abstract void simulateTouch(MotionEvent touchEvent);

    public abstract void close();

    /**
     * During UP or POINTER_UP the lifting pointer is still counted, so it is subtracted. Lifting
     * the last finger, or a cancelled gesture, yields 0.
     */
    protected int getPressedCount(MotionEvent touchEvent) {
        int action = touchEvent.getActionMasked();
        int pressedCount = touchEvent.getPointerCount();
        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            pressedCount--;
        }
        if(action == MotionEvent.ACTION_CANCEL) {
            pressedCount = 0;
        }
        return pressedCount;
    }

    /**
     * The event index of the i-th pointer still pressed: during UP or POINTER_UP the lifting
     * pointer is skipped.
     */
    protected int getPressedIndex(MotionEvent touchEvent, int i) {
        int action = touchEvent.getActionMasked();
        boolean lifting = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP;
        return lifting && i >= touchEvent.getActionIndex() ? i + 1 : i;
    }
}

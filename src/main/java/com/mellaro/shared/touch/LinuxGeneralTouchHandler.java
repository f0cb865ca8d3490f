/*
 * Builds the same 13-byte single-contact packets as the Android-host handler, without logging, and
 * queues them on the StreamClient instance. Each call fits the remote screen into the view, clamps
 * the touch to that area and scales it to 0..21240 by 0..15980. A stylus stroke is detected on any
 * down event and lasts until a packet with no pressed pointers has been sent.
 */
package com.mellaro.shared.touch;

import android.view.MotionEvent;
import android.view.View;

import com.mellaro.shared.Utils;
import com.mellaro.shared.stream.StreamClient;

public class LinuxGeneralTouchHandler extends TouchHandler {
    public LinuxGeneralTouchHandler(View view) {
        super(view);
    }

    public void simulateTouch(MotionEvent touchEvent) {
        StreamClient client = StreamClient.instance();
        if(!client.isAllowTouch())
            return;
        int pressedCount = getPressedCount(touchEvent);
        int ostype = client.getOSType();
        if(ostype == StreamClient.OS_TYPE_WINDOWS) {
            if(pressedCount > 4)
                pressedCount = 4;
        } else {
            if(pressedCount > 1)
                pressedCount = 1;
        }

        byte[] data = null;

        int action = touchEvent.getActionMasked();

        // ACTION_DOWN = 0
        // ACTION_MOVE = 2
        // ACTION_POINTER_DOWN = 5
        if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            for(int i = 0; i < touchEvent.getPointerCount(); i++) {
                if(touchEvent.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS)
                    mUseStylus = true;
            }
        }

        float remoteScreenWidth = client.getWidth();
        float remoteScreenHeight = client.getHeight();
        float localViewWidth = mView.getWidth();
        float localViewHeight = mView.getHeight();

        // A view not yet laid out, or a remote size not yet known, reports 0; returning here also
        // leaves tsTouch and the stylus flag unchanged.
        if (remoteScreenWidth == 0 || remoteScreenHeight == 0 || localViewWidth == 0 || localViewHeight == 0) {
            return;
        }

        float widthPercent = localViewWidth / remoteScreenWidth;
        float heightPercent = localViewHeight / remoteScreenHeight;
        float minSize = Math.min(widthPercent, heightPercent);
        int canvasWidth = (int) (remoteScreenWidth * minSize);
        int canvasHeight = (int) (remoteScreenHeight * minSize);
        float ws = (localViewWidth - (float) canvasWidth) / 2.0f;
        float hs = (localViewHeight - (float) canvasHeight) / 2.0f;
        tsTouch = System.currentTimeMillis();
        // In this branch the buffer starts from fillStylus, and then byte 2, the coordinates and
        // byte 8 are written over it.
        if(mUseStylus) {
            data = new byte[13];
            StreamClient.fillStylus(touchEvent,data);
            data[2] = 0x21;

            float x, y;
            x = touchEvent.getX() - ws;
            y = touchEvent.getY() - hs;
            // Touches in the side bars fall outside the canvas and are clamped to its edge: with
            // hs 19, a y of 5 gives -14, then 0, so qY is 0.
            if(x < 0) x = 0;
            if(y < 0) y = 0;
            if(y > canvasHeight) y = canvasHeight;
            if(x > canvasWidth) x = canvasWidth;
            float qX = 21240 * (x / canvasWidth);
            float qY = 15980 * (y / canvasHeight);
            Utils.shortToBuffer((int)qX, data, 3);
            Utils.shortToBuffer((int)qY, data, 5);
            data[8] = 8;
            // A zero count leaves only bytes 0 and 1, which is the end-of-contact packet.
            if(pressedCount == 0) {
                for(int i = 2; i < 13; i++) {
                    data[i] = 0;
                }
            }
        } else {
            data = new byte[13];
            data[0] = 0x03;
            data[1] = 0x10;
            data[2] = 0x21;
            float x, y;
            x = touchEvent.getX() - ws;
            y = touchEvent.getY() - hs;
            if(x < 0) x = 0;
            if(y < 0) y = 0;
            if(y > canvasHeight) y = canvasHeight;
            if(x > canvasWidth) x = canvasWidth;
            float qX = 21240 * (x / canvasWidth);
            float qY = 15980 * (y / canvasHeight);
            Utils.shortToBuffer((int)qX, data, 3);
            Utils.shortToBuffer((int)qY, data, 5);
            data[8] = 8;
            if(pressedCount == 0) {
                for(int i = 2; i < 13; i++) {
                    data[i] = 0;
                }
            }
        }

        client.enqueueInput(data);
        if(pressedCount == 0) {
            mUseStylus = false;
        }
    }

    /**
     * Queues a header-only packet, the same one that lifting the last finger sends.
     */
    public void close() {
        byte[] data = new byte[13];
        data[0] = 0x03;
        data[1] = 0x10;
        StreamClient.instance().enqueueInput(data);
    }
}

/*
 * Encodes touch events for the StreamClient in one of three layouts, chosen by the host OS type. A
 * Windows host gets either a 13-byte stylus packet scaled to 0..21240 by 0..15980, or a 69-byte
 * multi-touch packet with up to 4 contacts scaled to 0..4095 and the time since the previous
 * packet. Any other host gets a 9-byte packet with a single contact. Pressed pointers are looked
 * up through getPressedIndex, so a finger being lifted is left out. close() queues nothing.
 */
package com.mellaro.shared.touch;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mellaro.shared.Utils;
import com.mellaro.shared.stream.StreamClient;

public class MacOSTouchHandler extends TouchHandler {
    public MacOSTouchHandler(View view) {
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
        Log.d("TouchView", "Count: " + pressedCount + " Action:" + action);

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
        // elapsed must be read before tsTouch is overwritten; it is the gap since the previous
        // call that got this far, and on the first call it counts from 0.
        long elapsed = System.currentTimeMillis() - tsTouch;
        tsTouch = System.currentTimeMillis();

        if (ostype == StreamClient.OS_TYPE_WINDOWS) {
            if(mUseStylus) {
                data = new byte[13];
                StreamClient.fillStylus(touchEvent, data);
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
                if(pressedCount == 0) {
                    for (int i = 2; i < 13; i++) {
                        data[i] = 0;
                    }
                }
            } else {
                // Layout: bytes 0 and 1 are the header, and each contact takes 16 bytes from
                // offset 2, so the fourth contact starts at 50. elapsed times 10 is written at 66
                // and the contact count at 68, and slots past pressedCount stay zero.
                data = new byte[69];
                data[0] = 0x03;
                data[1] = 0x04;
                for (int i = 0; i < pressedCount; i++) {
                    int p = getPressedIndex(touchEvent, i);
                    float x, y;
                    x = touchEvent.getX(p) - ws;
                    y = touchEvent.getY(p) - hs;
                    if(x < 0) x = 0;
                    if(y < 0) y = 0;
                    if(x > canvasWidth) x = canvasWidth;
                    if(y > canvasHeight) y = canvasHeight;
                    //send scaled
                    float qX = 4095 * (x / canvasWidth);
                    float qY = 4095 * (y / canvasHeight);

                    data[16 * i + 2] = 1;
                    // The id follows the pointer id rather than the slot, so a finger keeps its id
                    // when another finger lifts and the slots shift.
                    data[16 * i + 3] = (byte) (64 + touchEvent.getPointerId(p));
                    Utils.shortToBuffer((int)qX, data, 16 * i + 2 + 2);
                    Utils.shortToBuffer((int)qX, data, 16 * i + 2 + 4);
                    Utils.shortToBuffer((int)qY, data, 16 * i + 2 + 6);
                    Utils.shortToBuffer((int)qY, data, 16 * i + 2 + 8);
                    Utils.shortToBuffer(40,data, 16 * i + 2 + 10);
                    Utils.shortToBuffer(40,data, 16 * i + 2 + 12);
                }
                Utils.shortToBuffer(elapsed*10,data, 66);
                data[68] = (byte)pressedCount;
            }
        }
        else // Others
        {
            // Holds one contact slot. Each loop pass overwrites the same bytes, and the cap of 1
            // means only the first pressed pointer is written.
            data = new byte[2+7];
            data[0] = 0x03;
            data[1] = 0x06;
            // With no pointer pressed this loop does not run, and bytes 2 to 8 stay 0.
            for(int i = 0; i < pressedCount; i++) {
                int p = getPressedIndex(touchEvent, i);
                data[2] = 0x01;
                data[3] = (byte)(0x40 + touchEvent.getPointerId(p));
                data[4] = 0x03;
                float x, y;
                x = touchEvent.getX(p) - ws;
                y = touchEvent.getY(p) - hs;
                if(x < 0) x = 0;
                if(y < 0) y = 0;
                if(x > canvasWidth) x = canvasWidth;
                if(y > canvasHeight) y = canvasHeight;
                //send scaled
                float qX = 4095 * (x / canvasWidth);
                float qY = 4095 * (y / canvasHeight);
                Utils.shortToBuffer((int)qX, data, 2 + 3);
                Utils.shortToBuffer((int)qY, data, 2 + 5);
            }
        }

        client.enqueueInput(data);
        if(pressedCount == 0) {
            mUseStylus = false;
        }
    }

    /**
     * Nothing is sent on close, unlike the Linux handlers.
     */
    public void close() {
    }
}

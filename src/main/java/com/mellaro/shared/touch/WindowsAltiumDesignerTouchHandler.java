/*
 * Turns Android touch and stylus events into binary input packets for the remote stream and queues
 * them on the shared StreamClient. simulateTouch reads the client's touch permission, OS type and
 * screen size. It fits the remote screen into the view with centered letterbox offsets. It then
 * builds one packet: a 13-byte stylus packet or a 69-byte multi-touch packet for Windows, or a
 * 9-byte single-touch packet otherwise. Inherited mUseStylus stays set until an event with no
 * pressed pointers, and tsTouch times the interval stamped into multi-touch packets.
 */
package com.mellaro.shared.touch;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mellaro.shared.Utils;
import com.mellaro.shared.stream.StreamClient;

public class WindowsAltiumDesignerTouchHandler extends TouchHandler {
    public WindowsAltiumDesignerTouchHandler(View view){
        super(view);
    }

    /**
     * Queues exactly one packet per call unless touch is disallowed or any size is zero, and
     * covers at most 4 pointers on Windows and 1 elsewhere.
     */
    @Override
    public void simulateTouch(MotionEvent event){
        StreamClient client = StreamClient.instance();
        if (!client.isAllowTouch())
            return;

        int count = getPressedCount(event);
        if (client.getOSType() == StreamClient.OS_TYPE_WINDOWS){
            if (count > 4)
                count = 4;
        } else {
            if (count > 1)
                count = 1;
        }

        int action = event.getActionMasked();
        Log.d("TouchView", "Count: " + count + " Action:" + action);

        // The stylus flag is set only on a down or pointer-down event, so a pen is noticed only
        // when a pointer goes down.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN){
            for (int i = 0; i < event.getPointerCount(); i ++){
                if (event.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS)
                    mUseStylus = true;
            }
        }

        float width = client.getWidth();
        float height = client.getHeight();
        float vWidth = mView.getWidth();
        float vHeight = mView.getHeight();
        if (width == 0 || height == 0 || vWidth == 0 || vHeight == 0)
            return;

        // The smaller ratio keeps the whole remote screen visible: remote 1920x1080 in a 1000x800
        // view gives scale 0.5208, a fitted area of 1000x562 after truncation, and offsets x 0 and
        // y 119.
        float scaleWidth = vWidth/width;
        float scaleHeight = vHeight/height;
        width = (int)(width * Math.min(scaleWidth, scaleHeight));
        height = (int)(height * Math.min(scaleWidth, scaleHeight));
        float x_offset = (vWidth - width) / 2;
        float y_offset = (vHeight - height) / 2;

        // Milliseconds since the previous call that got past the size check, because tsTouch is
        // only updated from here on.
        long delay = System.currentTimeMillis() - tsTouch;
        tsTouch = System.currentTimeMillis();

        byte[] buffer;
        if (client.getOSType() == StreamClient.OS_TYPE_WINDOWS){
            if (mUseStylus){
                buffer = new byte[13];
                StreamClient.fillStylus(event, buffer);

                //Pen down or leave.
                buffer[2] = (byte)0x21;

                // Clamping to the fitted area maps touches in the letterbox bars to the nearest
                // edge.
                float x = event.getX() - x_offset;
                if (x < 0)
                    x = 0;
                float y = event.getY() - y_offset;
                if (y < 0)
                    y = 0;
                if (x > width)
                    x = width;
                if (y > height)
                    y = height;

                // Stylus coordinates use a 0..21240 by 0..15980 range rather than the touch range
                // of 0..4095, so x 500 of width 1000 becomes 10620.
                y = (y/height) * 15980.0f;
                x = (x/width) * 21240.0f;

                Utils.shortToBuffer((int)x, buffer, 3);
                Utils.shortToBuffer((int)y, buffer, 5);

                // With nothing pressed, bytes 2..12 are cleared, including the 0x21 flag and the
                // coordinates, and only bytes 0 and 1 keep what was filled earlier.
                if (count == 0){
                    for (int i = 2; i < 13; i ++)
                        buffer[i] = 0;
                }
            } else {
                // The layout is a 2-byte header, four 16-byte contact records at 2, 18, 34 and 50,
                // the scaled interval at 66 and the contact count at 68, and unused records stay
                // zero.
                buffer = new byte[69];
                //The Header
                buffer[0] = 3;
                buffer[1] = 4;

                for (int i = 0; i < count; i ++){
                    int p = getPressedIndex(event, i);
                    float x = event.getX(p) - x_offset;
                    float y = event.getY(p) - y_offset;
                    if (x < 0)
                        x = 0;
                    if (y < 0)
                        y = 0;
                    if (x > width)
                        x = width;
                    if (y > height)
                        y = height;
                    x = x / width * 4095.0f;
                    y = y / height * 4095.0f;

                    // Each record holds a 1 flag, the pointer id plus 64, x written twice, y
                    // written twice, then the constant 40 twice.
                    buffer[2 + 16 * i] = (byte) 1;
                    buffer[3 + 16 * i] = (byte)(event.getPointerId(p) + 64);
                    Utils.shortToBuffer((int)x, buffer, 4 + 16 * i);
                    Utils.shortToBuffer((int)x, buffer, 6 + 16 * i);
                    Utils.shortToBuffer((int)y, buffer, 8 + 16 * i);
                    Utils.shortToBuffer((int)y, buffer, 10 + 16 * i);
                    Utils.shortToBuffer(40, buffer, 12 + 16 * i);
                    Utils.shortToBuffer(40, buffer, 14 + 16 * i);
                }

                // The interval is stored in tenths of a millisecond, so 16 ms between events is
                // written as 160.
                Utils.shortToBuffer(delay * 10, buffer, 66);
                buffer[68] = (byte)count;
            }
        }else {
            // count is at most 1 here, so the loop fills one contact at fixed offsets; with no
            // pressed pointer only the header goes out and bytes 2..8 stay zero.
            buffer = new byte[9];
            //The Header
            buffer[0] = 3;
            buffer[1] = 6;

            for (int i = 0; i < count; i ++) {
                int p = getPressedIndex(event, i);
                buffer[2] = 1;
                buffer[3] = (byte) (event.getPointerId(p) + 64);
                buffer[4] = 3;
                float x = event.getX(p) - x_offset;
                float y = event.getY(p) - y_offset;
                if (x < 0)
                    x = 0;
                if (y < 0)
                    y = 0;
                if (x > width)
                    x = width;
                if (y > height)
                    y = height;
                x = x / width * 4095.0f;
                y = y / height * 4095.0f;

                Utils.shortToBuffer((int)x, buffer, 5);
                Utils.shortToBuffer((int)y, buffer, 7);
            }
        }

        client.enqueueInput(buffer);

        // Clearing the flag here ends stylus mode once a packet reports no pressed pointer, so the
        // next down event has to detect the tool again.
        if (count == 0){
            mUseStylus = false;
        }
    }

    @Override
    public void close() {
    }
}

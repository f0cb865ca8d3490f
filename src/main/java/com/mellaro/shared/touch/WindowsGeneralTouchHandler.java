/*
 * Converts each MotionEvent into one input packet for the shared StreamClient. It picks a 13-byte
 * stylus packet whenever a stylus or eraser pointer is present, and otherwise the 69-byte
 * multi-touch packet, whatever the OS type. Coordinates are letterboxed into the remote screen's
 * aspect ratio and clamped before scaling. The OS type only caps the contact count, at 4 for
 * Windows and 1 otherwise. Inherited mUseStylus stays set until an event reports no pressed
 * pointers, and tsTouch times the interval between packets.
 */
package com.mellaro.shared.touch;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mellaro.shared.Utils;
import com.mellaro.shared.stream.StreamClient;

/**
 * Handles touch events and generates the touch and stylus input packets.
 */
public class WindowsGeneralTouchHandler extends TouchHandler {
    public WindowsGeneralTouchHandler(View view){
        super(view);
    }

    /**
     * Returns without sending when touch is disallowed or any size is zero; otherwise it queues
     * exactly one packet.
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

        // Pointers are scanned on every event, not only on down, so a pen that enters mid-gesture
        // switches to stylus mode; idx ends as the last stylus or eraser pointer, or 0 if there is
        // none.
        int idx = 0;
        for (int i = 0; i < event.getPointerCount(); i ++){
            if (event.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS ||
                    event.getToolType(i) == MotionEvent.TOOL_TYPE_ERASER) {
                mUseStylus = true;
                idx = i;
            }
        }

        float width = client.getWidth();
        float height = client.getHeight();
        float vWidth = mView.getWidth();
        float vHeight = mView.getHeight();
        if (width == 0 || height == 0 || vWidth == 0 || vHeight == 0)
            return;

        float scaleWidth = vWidth/width;
        float scaleHeight = vHeight/height;
        // For example, remote 1280x800 in a 1200x1000 view gives scales 0.9375 and 1.25, so the
        // fitted area is 1200x750 with offsets x 0 and y 125.
        width = (int)(width * Math.min(scaleWidth, scaleHeight));
        height = (int)(height * Math.min(scaleWidth, scaleHeight));
        float y_offset = (vHeight - height) / 2;

        long delay = System.currentTimeMillis() - tsTouch;
        tsTouch = System.currentTimeMillis();
        float x_offset = (vWidth - width) / 2;

        byte[] buffer;
        if (mUseStylus){
            buffer = new byte[13];

            Log.d("Touch", String.format("Action %d ActionButton %d ButtonState %d Axis Dis: %f Orient: %f Tilt: %f",
                    event.getAction(), event.getActionButton(), event.getButtonState(), event.getAxisValue(24),
                    event.getAxisValue(8), event.getAxisValue(25)));

            StreamClient.fillStylus(event, buffer);

            // 0x21 is written only for down and move; on up or any other action, byte 2 keeps the
            // value fillStylus left.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                //Pen down or leave.
                buffer[2] = (byte) 0x21;
            }

            // Reads the stylus pointer's own index, so a pen that is not pointer 0 is still
            // tracked.
            float x = event.getX(idx) - x_offset;
            if (x < 0)
                x = 0;
            float y = event.getY(idx) - y_offset;
            if (y < 0)
                y = 0;
            if (x > width)
                x = width;
            if (y > height)
                y = height;

            // Diff Scale
            y = 15980.0f * (y/height);
            x = (x/width) * 21240.0f;

            Utils.shortToBuffer((int)x, buffer, 3);
            Utils.shortToBuffer((int)y, buffer, 5);

            // When count is 0, bytes 2..12 are zeroed, overriding the flag and coordinates just
            // written.
            if (count == 0){
                for (int i = 2; i < 13; i ++)
                    buffer[i] = 0;
            }
        } else {
            // Uses records of 16 bytes from offset 2, the interval times 10 at 66 and the count at
            // 68; on non-Windows count is at most 1, so only the first record is filled.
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

                buffer[2 + 16 * i] = (byte) 1;
                buffer[3 + 16 * i] = (byte)(event.getPointerId(p) + 64);
                Utils.shortToBuffer((int)x, buffer, 4 + 16 * i);
                Utils.shortToBuffer((int)x, buffer, 6 + 16 * i);
                Utils.shortToBuffer((int)y, buffer, 8 + 16 * i);
                Utils.shortToBuffer((int)y, buffer, 10 + 16 * i);
                Utils.shortToBuffer(40, buffer, 12 + 16 * i);
                Utils.shortToBuffer(40, buffer, 14 + 16 * i);
            }

            Utils.shortToBuffer(delay * 10, buffer, 66);
            buffer[68] = (byte)count;
        }

        client.enqueueInput(buffer);

        // Stylus mode ends only on an event with no pressed pointers, and the next event rescans
        // the tool types.
        if (count == 0){
            mUseStylus = false;
        }
    }

    @Override
    public void close() {
    }

}

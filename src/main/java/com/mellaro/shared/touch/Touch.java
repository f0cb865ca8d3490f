/*
 * Plain holder of one touch's position, timing and tap count, with no behaviour.
 */
package com.mellaro.shared.touch;

public class Touch {
    public float x, y;
    public long touchStartTime, touchEndTime;
    public int tapCount;
    public long lastEventTime;
}

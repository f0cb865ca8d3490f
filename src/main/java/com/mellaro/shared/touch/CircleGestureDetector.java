package com.mellaro.shared.touch;

import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Treats a stroke as a circle when its bounding box is close to square.
 */
public class CircleGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private Path path = new Path();
    private RectF bounds = new RectF();

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (path.isEmpty())
            path.moveTo(e1.getX(), e1.getY()); // the stroke starts where the finger went down
        path.lineTo(e2.getX(), e2.getY()); // record the path as the user swipes
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // onFling is called on touch up
        path.computeBounds(bounds, true);

        float w = bounds.width();
        float h = bounds.height();
        float diagonal = (float)Math.sqrt(w*w + h*h);
        // nearly square bounds are treated as a circle
        if (Math.abs(w-h) < diagonal * 0.2)
            onCircle();

        // Reset after each fling so the next stroke starts empty.
        path.reset();
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    public void onCircle(){
        Log.d("CircleGestureDetector", "detected");
    }
}

package com.mellaro.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * ConnectivityFragment's diagram: the phone (bottom left), the device (bottom right) and the
 * router (top). Link 1 joins the phone to the device's hotspot, link 2 the device to the router,
 * link 3 the phone to the router.
 */
public class LinkView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color1 = Color.GRAY;
    private int color2 = Color.GRAY;
    private int color3 = Color.GRAY;

    public LinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor1(int color) {
        color1 = color;
        invalidate();
    }

    public void setColor2(int color) {
        color2 = color;
        invalidate();
    }

    public void setColor3(int color) {
        color3 = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), m = paint.getStrokeWidth();
        float phoneX = m, deviceX = w - m, routerX = w / 2, bottom = h - m, top = m;
        paint.setColor(color1);
        canvas.drawLine(phoneX, bottom, deviceX, bottom, paint);
        paint.setColor(color2);
        canvas.drawLine(deviceX, bottom, routerX, top, paint);
        paint.setColor(color3);
        canvas.drawLine(phoneX, bottom, routerX, top, paint);
    }
}

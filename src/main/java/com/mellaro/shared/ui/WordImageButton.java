/*
 * Draws the button's content description as small white centred text with a black shadow on top of
 * the normal image. It also widens the measured size so the word fits, unless the parent fixed the
 * width exactly.
 */
package com.mellaro.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An ImageButton that writes its content description over its image, so that a button whose art
 * is a plain placeholder shape still says what it does.
 */
public class WordImageButton extends AppCompatImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageButton(Context context) {
        this(context, null);
    }

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text size is 10sp converted to pixels for this display, so it follows the user's
        // font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        paint.setShadowLayer(3, 0, 0, Color.BLACK);
    }

    /** At least as wide as the word. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        CharSequence word = getContentDescription();
        // The word's width is rounded up, plus 8 pixels of margin. For example, a word 41.2 px
        // wide asks for 42 + 8 = 50. With no description the width is 0, which never beats the
        // measured width.
        int wordWidth = word == null ? 0 : (int) Math.ceil(paint.measureText(word.toString())) + 8;
        // An EXACTLY width is kept as given. Under AT_MOST, resolveSize caps the wider size at the
        // parent's limit.
        if (wordWidth > getMeasuredWidth() && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(resolveSize(wordWidth, widthMeasureSpec), getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word != null) {
            // Ascent is negative, so subtracting half of descent plus ascent puts the baseline
            // below the middle by half the text height, which centres the word vertically.
            float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(word.toString(), getWidth() / 2f, y, paint);
        }
    }
}

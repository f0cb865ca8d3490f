/*
 * A single-line text field whose setSecured switches between hidden and visible password input.
 */
package com.mellaro.shared.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** A one-line text field that hides its characters while secured. */
public class PasswordBox extends AppCompatEditText {

    public PasswordBox(Context context) {
        super(context);
    }

    public PasswordBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSecured(boolean secured) {
        setInputType(InputType.TYPE_CLASS_TEXT | (secured ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        // After the input type changes, the cursor is put at the end of the text; a null text
        // counts as empty and gives position 0.
        setSelection(getText() == null ? 0 : getText().length());
    }
}

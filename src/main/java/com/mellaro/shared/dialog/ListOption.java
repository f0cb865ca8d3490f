package com.mellaro.shared.dialog;

/** One row of OptionDialog. */
public class ListOption {
    public interface OnOptionSelectedListener {
        void optionSelected(int id);
    }

    public int id;
    public String title;
    public int iconResId;
    public boolean selected;
    public OnOptionSelectedListener listener;
}

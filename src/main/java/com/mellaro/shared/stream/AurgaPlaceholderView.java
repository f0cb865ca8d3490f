package com.mellaro.shared.stream;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mellaro.shared.R;
import com.mellaro.shared.ui.WordImageButton;

/**
 * Holds the AurgaView of activity_main and activity_simple_main, with a small bar of buttons at
 * its top right: full screen (reported as item id 0), audio and input.
 */
public class AurgaPlaceholderView extends FrameLayout {
    private final AurgaView aurgaView;
    private final ImageButton buttonAudio;
    private final ImageButton buttonInput;
    private AdapterView.OnItemClickListener onItemClickListener;

    public AurgaPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        aurgaView = new AurgaView(context);
        addView(aurgaView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        ImageButton buttonFullscreen = addButton(bar, R.drawable.screen_fullscreen, R.dimen.button_home_fullscreen_padding_right, R.string.gestures_fullscreen);
        buttonAudio = addButton(bar, R.drawable.screen_audio_on, R.dimen.button_home_audio_padding_right, R.string.audio);
        buttonInput = addButton(bar, R.drawable.screen_input_on, R.dimen.button_home_input_padding_right, R.string.input);
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        buttonFullscreen.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(null, v, 0, 0);
            }
        });
        buttonAudio.setOnClickListener(v -> StreamClient.instance().setAllowAudio(!StreamClient.instance().isAllowAudio()));
        buttonInput.setOnClickListener(v -> StreamClient.instance().setAllowInput(!StreamClient.instance().isAllowInput()));
        updateStatus();
    }

    private ImageButton addButton(LinearLayout bar, int imageResId, int paddingRightResId, int wordResId) {
        ImageButton button = new WordImageButton(getContext());
        button.setContentDescription(getResources().getString(wordResId));
        button.setImageResource(imageResId);
        button.setBackground(null);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int width = (int) getResources().getDimension(R.dimen.button_home_width);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, width);
        button.setMinimumWidth(width);
        params.rightMargin = (int) getResources().getDimension(paddingRightResId);
        bar.addView(button, params);
        return button;
    }

    public AurgaView getAurgaView() {
        return aurgaView;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void adjustViewSize(int width, int height) {
        aurgaView.adjustViewSize(width, height);
    }

    public void toggleFullscreen(boolean fullscreen) {
        aurgaView.toggleFullscreen(fullscreen);
    }

    /** Shows whether audio and input currently reach the device. */
    public void updateStatus() {
        StreamClient client = StreamClient.instance();
        buttonAudio.setImageResource(client.isAllowAudio() ? R.drawable.screen_audio_on : R.drawable.screen_audio_off);
        buttonInput.setImageResource(client.isAllowInput() ? R.drawable.screen_input_on : R.drawable.screen_input_off);
    }
}

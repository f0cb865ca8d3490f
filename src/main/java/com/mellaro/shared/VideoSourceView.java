/*
 * A RelativeLayout that shows a placeholder layout, keeps its cable icon, and blinks that icon
 * between half and full opacity while the view is attached to a window. A tap anywhere on the view
 * asks the StreamClient singleton to wake up. Attaching sets m_isRunning and starts an AnimTask
 * loop in the background; detaching clears the flag, so the loop ends after its current sleep.
 * Each toggle is published to the UI thread, where the alpha is applied.
 */
package com.mellaro.shared;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mellaro.shared.stream.StreamClient;

public class VideoSourceView extends RelativeLayout
{
    private ImageView _ivCable;
    private boolean m_isRunning = false;

    public VideoSourceView(Context context)
    {
        super(context);
        initContent();
    }

    public VideoSourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContent();
    }

    public VideoSourceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initContent();
    }

    public VideoSourceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initContent();
    }

    private void initContent()
    {
        // Every constructor runs this; inflate adds the layout's views as children of this view.
        inflate(getContext(), R.layout.view_no_source, this);
        _ivCable = findViewById(R.id.iv_cable);
        setOnClickListener((v)-> StreamClient.instance().wakeup());
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Runs only when the view comes from XML inflation; initContent has found the icon already.
        _ivCable = findViewById(R.id.iv_cable);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The animation loop runs only while this flag is set. The thread pool keeps the endless
        // loop from blocking AsyncTasks on the default serial executor.
        m_isRunning = true;
        new AnimTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        m_isRunning = false;
    }

    private class AnimTask extends AsyncTask<Void, Boolean, Void>
    {

        @Override
        protected Void doInBackground(Void... voids)
        {
            boolean show = true;

            // The flag is re-read on each pass, with Utils.sleep(500) between toggles.
            while (m_isRunning)
            {
                // show starts true and flips before the first publish, so the first update sets
                // full opacity.
                show = !show;
                publishProgress(show);
                Utils.sleep(500);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values)
        {
            super.onProgressUpdate(values);
            // Updates run on the UI thread; true means half opacity, false full.
            if (_ivCable != null)
            {
                if (values[0])
                {
                    _ivCable.setAlpha(0.5f);
                }
                else
                    _ivCable.setAlpha(1.0f);
            }
        }
    }
}

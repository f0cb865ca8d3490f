/*
 * Draws the stream onto a SurfaceView and passes its surface's lifetime on to StreamClient. While
 * the surface exists, Wi-Fi locks keep the radio in high-performance mode, plus low-latency mode
 * from Q on. Each size change hands StreamClient the surface with the render mode taken from
 * Setting; destruction hands it null and releases the locks.
 */
package com.mellaro.shared.stream;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mellaro.shared.configuration.Setting;

public class ScreenView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Held from surfaceCreated to surfaceDestroyed; the low-latency lock stays null before Q.
     */
    private WifiManager.WifiLock wifiLockHighPerf, wifiLockLowLatency;

    public ScreenView(Context context) {
        super(context);
        setupViews();
    }

    public ScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public ScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    public ScreenView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupViews();
    }

    private void setupViews() {
        // Registers this view for its own surface callbacks, so every constructor calls it.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        try {
            wifiLockHighPerf = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "highperf_lock");
            // Not reference-counted, so one release frees the lock even if acquire ran more than
            // once.
            wifiLockHighPerf.setReferenceCounted(false);
            wifiLockHighPerf.acquire();
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                wifiLockLowLatency = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "lowlatency_lock");
                wifiLockLowLatency.setReferenceCounted(false);
                wifiLockLowLatency.acquire();
            }
        } catch (Exception e) {
        }

        Log.d("ScreenView", "surface created");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("ScreenView", "surfaceChanged");
        // Sent on every size or format change, followed by the new size.
        StreamClient.instance().changeRenderMode(Setting.instance().renderMode, holder.getSurface());
        StreamClient.instance().setSurfaceSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("ScreenView", "surfaceDestroyed");
        // Tells StreamClient there is no surface before the locks are released.
        StreamClient.instance().changeRenderMode(Setting.instance().renderMode, null);
        try {
            if (wifiLockLowLatency != null)
                wifiLockLowLatency.release();
            wifiLockLowLatency = null;
            if (wifiLockHighPerf != null)
                wifiLockHighPerf.release();
            wifiLockHighPerf = null;
        } catch (Exception e) {
        }
    }
}

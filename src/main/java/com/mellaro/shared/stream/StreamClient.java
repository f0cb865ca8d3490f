/*
 * Wraps a native streaming engine in one shared Java object. The constructor picks a hardware AVC
 * decoder and creates the native instance with that decoder's name and its low-latency capability
 * bits. Most later public calls then forward to the native side through nativePtr. Handlers such
 * as onDeviceStateChanged, onDeviceDiscovered and the size handlers update fields here and post
 * listener notifications to uiHandler, so listener code runs on that handler's thread. Passcode
 * authentication is driven by state changes: a saved credential is tried first, and a dialog is
 * shown after that.
 */
package com.mellaro.shared.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.SingleInputDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single instance is created lazily by instance(); its private constructor needs Setting's
 * application and current activity to be available.
 */
public class StreamClient {
    /**
     * These values are stored by setOSType and returned by getOSType; nothing in this class
     * interprets them.
     */
    public static final int OS_TYPE_WINDOWS = 0;
    public static final int OS_TYPE_MACOS = 1;
    public static final int OS_TYPE_LINUX = 2;

    /**
     * These are bit flags that findTheBestAvcDecoder ORs into codec_capability and that
     * streamClientInit receives. Each flag has its own bit, so several can be set at once; for
     * example, 0x01 | 0x10 | 0x40 gives 0x51.
     */
    private static final int MEDIACODEC_LOW_LATENCY_CAP_REGULAR = 0x01;
    private static final int MEDIACODEC_LOW_LATENCY_CAP_HISI = 0x02;
    private static final int MEDIACODEC_LOW_LATENCY_CAP_MTK = 0x04;
    private static final int MEDIACODEC_LOW_LATENCY_CAP_EXYNOS = 0x08;
    private static final int MEDIACODEC_LOW_LATENCY_CAP_QUALCOMM = 0x10;
    private static final int MEDIACODEC_LOW_LATENCY_CAP_AMLOGIC = 0x20;
    private static final int MEDIACODEC_LOW_LATENCY_CAP_OPERATING_RATE = 0x40;

    private static StreamClient _instance;
    private boolean mIsTablet = false;
    /**
     * Set while the passcode dialog is pending, so a repeated passcode state does not open a
     * second dialog; either dialog button clears it.
     */
    private boolean authenticating = false;
    private boolean mConnected;
    private boolean allowTouch = false;

    private int osType;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mPhysicalScreenWidth;
    private int mPhysicalScreenHeight;
    private int mWidth;
    private int mHeight;

    /**
     * Starts true; start() clears it for device versions below 3100, and nothing in this class
     * sets it back to true.
     */
    public boolean absoluteMouseMode = true;
    public boolean testing = false;

    public boolean isAllowInput() {
        return allowInput;
    }

    public boolean isAllowTouch() {
        return allowTouch;
    }
    public void setAllowTouch(boolean allowTouch) {
        this.allowTouch = allowTouch;
    }


    public int getOSType() {
        return osType;
    }
    public void setOSType(int os_type) {
        osType = os_type;
    }

    public void setupScreenInfo(Activity activity) {
        // Masks out the screen size bucket and compares it with SCREENLAYOUT_SIZE_LARGE, so both
        // large and xlarge layouts count as tablets.
        mIsTablet = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // getDisplayMetrics gives the app window size, which can exclude system bars;
        // getRealMetrics then overwrites the same object with the full display size.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;

        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealMetrics(metrics);

        // Converts pixels to millimetres at 25.4 mm per inch; for example, 1080 px at 420 dpi
        // gives 25.4 * 1080 / 420 = 65.3, which is truncated to 65.
        mPhysicalScreenWidth = (int)(25.4 * (double)metrics.widthPixels / (double)metrics.densityDpi);
        mPhysicalScreenHeight = (int)(25.4 * (double)metrics.heightPixels / (double)metrics.densityDpi);
    }

    /**
     * Stores the flag, pushes it to the native instance, then notifies every status listener. The
     * constructor calls this only after nativePtr is set and listeners exists, and this method
     * depends on that order.
     */
    public void setAllowInput(boolean allow) {
        allowInput = allow;
        streamClientSetAllowInput(nativePtr, allowInput);
        for (OnStreamClientListener listener : this.listeners) {
            listener.onStreamClientStatusChanged();
        }
    }

    public boolean isAllowAudio() {
        return allowAudio;
    }

    public void setAllowAudio(boolean allow) {
        allowAudio = allow;
        streamClientSetAllowAudio(nativePtr, allowAudio);
        for (OnStreamClientListener listener : this.listeners) {
            listener.onStreamClientStatusChanged();
        }
    }

    /**
     * Works like setAllowAudio, but while fully connected it also asks the native side to refresh
     * so the change reaches the live stream. In DEVICE_STATE_CONNECTED_NO_VIDEO no refresh is
     * sent.
     */
    public void setAllowVideo(boolean allow) {
        allowVideo = allow;
        streamClientSetAllowVideo(nativePtr, allowVideo);
        for (OnStreamClientListener listener : this.listeners) {
            listener.onStreamClientStatusChanged();
        }

        if (currentState == DEVICE_STATE_CONNECTED) {
            refresh();
        }
    }

    public void setSurfaceSize(int width, int height) {
        streamClientSetSurfaceSize(nativePtr, width, height);
    }

    /**
     * Reuses the surface stored by the two-argument overload; before that overload has run,
     * m_Surface is null.
     */
    public void changeRenderMode(int mode) {
        streamClientChangeRenderMode(nativePtr, mode, m_Surface);
    }

    public void changeRenderMode(int mode, Surface surface) {
        m_Surface = surface;
        streamClientChangeRenderMode(nativePtr, mode, m_Surface);
    }

    public void startUSBStream(int mode) {
        streamClientStartUSBStreamMode(nativePtr, mode);
    }

    public void exportVideoInfo(String filename) {
        streamClientDumpVideoInfo(nativePtr, filename);
    }

    /**
     * Copies the boxed subnet list from Setting into an int array for the native call; an empty
     * list sends an empty array.
     */
    public void updateSubnets() {
        ArrayList<Integer> subnets = Setting.instance().subnets;
        int length = subnets.size();
        int[] primitiveSubnets = new int[length];

        for (int index = 0; index < length; ++ index) {
            primitiveSubnets[index] = subnets.get(index);
        }

        streamClientAddSubnets(nativePtr, primitiveSubnets);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo_;
    }

    private boolean allowScanOnAllNetworkInterfaces = false;

    public interface OnStreamClientListener {
        void onStreamStateChanged(int state);
        void onStreamClientStatusChanged();
        void onViewSizeChanged(int width, int height);
    }

    /**
     * Each listener list is guarded by its own monitor. The notification loops lock the same list,
     * so an add or remove during a notification waits until the loop finishes.
     */
    public void addListener(OnStreamClientListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnStreamClientListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    public void addOnDeviceDiscoveredListener(OnDeviceDiscoveredListener listener) {
        synchronized(onDeviceDiscoveredListenerList) {
            onDeviceDiscoveredListenerList.add(listener);
        }
    }

    public void removeOnDeviceDiscoveredListener(OnDeviceDiscoveredListener listener) {
        synchronized(onDeviceDiscoveredListenerList) {
            onDeviceDiscoveredListenerList.remove(listener);
        }
    }

    /**
     * The first call runs the constructor, which reads Setting's application and activity, so it
     * must happen once those exist.
     */
    public static StreamClient instance() {
        if (_instance == null) {
            _instance = new StreamClient();
        }

        return _instance;
    }

    private Surface m_Surface = null;
    /**
     * The steps run in a fixed order: multicast and network binding first, then decoder selection
     * (which also sets codec_capability), then native init using both results. setAllowAudio,
     * setAllowInput and updateSubnets come last because they use nativePtr and listeners.
     */
    private StreamClient() {
        // allow multicast to be received(<application> with multicast permission)
        try {
            Context context = Setting.getApplication().getApplicationContext();
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            final MulticastLock multicastLock = wifiManager.createMulticastLock("mul_lock");
            // With reference counting, each acquire needs a matching release before the lock is
            // dropped. Any failure here, such as a missing Wi-Fi service, is caught and ignored so
            // construction continues.
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        }
        catch (Exception e) {
        }

        // Field initializers run before this body, so the flag is still false at this point and
        // the binding below runs once.
        if (!allowScanOnAllNetworkInterfaces) {
            allowScanOnAllNetworkInterfaces = true;

            // bind the process to the Wi-Fi network
            ConnectivityManager connectivityManager = (ConnectivityManager)Setting.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connectivityManager.getAllNetworks();
            // Each bindProcessToNetwork call replaces the previous binding, so when several Wi-Fi
            // networks exist, the last one in the array is the one that stays bound.
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    connectivityManager.bindProcessToNetwork(network);
                }
            }
        }

        // This must run before streamClientInit: besides returning the decoder name, it writes
        // codec_capability, which is passed alongside the name.
        String decoder_name = findTheBestAvcDecoder();

        // start the native instance
        listeners = new ArrayList<>();
        // The native side receives this object, so it holds a reference it can call back through.
        // Every later native call passes the returned handle.
        nativePtr = streamClientInit(this, decoder_name, codec_capability);
        deviceInfo_ = new DeviceInfo();

        setAllowAudio(true);
        setAllowInput(true);

        updateSubnets();
    }

    /**
     * Each of the five vendor checks compares the lower-cased codec name against an omx. prefix
     * and a c2. prefix.
     */
    private boolean isHisiDecoder(MediaCodecInfo codecInfo) {
        String name = codecInfo.getName().toLowerCase();

        if (name.startsWith("omx.hisi") || name.startsWith("c2.hisi")) {
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isQualcommDecoder(MediaCodecInfo codecInfo) {
        String name = codecInfo.getName().toLowerCase();

        if (name.startsWith("omx.qcom") || name.startsWith("c2.qti")) {
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isExynosDecoder(MediaCodecInfo codecInfo) {
        String name = codecInfo.getName().toLowerCase();

        if (name.startsWith("omx.exynos") || name.startsWith("c2.exynos")) {
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isAmlogicDecoder(MediaCodecInfo codecInfo) {
        String name = codecInfo.getName().toLowerCase();

        if (name.startsWith("omx.amlogic") || name.startsWith("c2.amlogic")) {
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isMTKDecoder(MediaCodecInfo codecInfo) {
        String name = codecInfo.getName().toLowerCase();

        if (name.startsWith("omx.mtk") || name.startsWith("c2.mtk")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns true only when isQualcommDecoder matches and the renderer check in
     * findTheBestAvcDecoder passed.
     */
    private boolean codecSupportMaxOperatingRate(MediaCodecInfo codecInfo, boolean isHighEndAdreno) {
        // Only enable max operating rate on high-end Adreno devices.
        return isQualcommDecoder(codecInfo) && isHighEndAdreno;
    }

    /**
     * Returns the name of the first decoder, in list order, that handles video/avc with a Baseline
     * profile and passes the filters, and stores its flags in codec_capability. If none qualifies,
     * it returns null and stores 0. The first pass requires at least one low-latency flag; the
     * second pass accepts any remaining decoder.
     */
    private String findTheBestAvcDecoder() {
        MediaCodecList codecList;

        codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

        // glGetString can return null when no GL context is current. The resulting exception is
        // caught and the flag stays false.
        boolean isAdrenoValid = false;
        try {
            String renderer = GLES10.glGetString(GLES10.GL_RENDERER).toLowerCase();
            if (renderer.contains("adreno")) {
                // Adreno GPUs numbered 400 or higher count as high-end
                Pattern pattern = Pattern.compile("(.*)([0-9]{3})(.*)");
                Matcher matcher = pattern.matcher(renderer);
                if (matcher.matches()) {
                    isAdrenoValid = Integer.parseInt(matcher.group(2)) >= 400;
                }
            }
        }
        catch (Exception e) {
        }


        // On these hardware or brand values, the software-decoder filters below are lifted.
        final boolean isEmulator = (Build.HARDWARE.equals("ranchu") || Build.HARDWARE.equals("cheets") || Build.BRAND.equals("Android-x86"));

        // First pass: only decoders with a low latency capability; second pass: any AVC decoder
        for (int pass = 0; pass < 2; ++pass) {
            // Both passes walk the same list in the same order, so a decoder skipped in pass 0 for
            // lacking flags can still be chosen in pass 1.
            for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
                // Skip encoders
                if (codecInfo.isEncoder()) {
                    continue;
                }

                // Skip aliases on Q+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && codecInfo.isAlias()) {
                    continue;
                }

                String[] types = codecInfo.getSupportedTypes();
                // Reset for each codec before its types are examined.
                int current_capability = 0;
                for (String mime : types) {
                    if (mime.equalsIgnoreCase("video/avc")) {
                        // Skip software-only decoders unless running on an emulator
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                                !isEmulator && codecInfo.isSoftwareOnly()) {
                            // This continue, like the ones below, moves to the next MIME type of
                            // the same codec, not to the next codec.
                            continue;
                        }

                        // These name-based skips apply in both passes; the three skips guarded by
                        // isEmulator do not apply on emulators.
                        if (codecInfo.getName().toLowerCase().indexOf("omx.qcom.video.decoder.hevcswvdec") > -1) {
                            continue;
                        }

                        if (codecInfo.getName().toLowerCase().indexOf("omx.sec.hevc.sw.dec") > -1) {
                            continue;
                        }

                        if (!isEmulator &&
                                codecInfo.getName().toLowerCase().indexOf("omx.google") > -1) {
                            continue;
                        }

                        if (!isEmulator && codecInfo.getName().toLowerCase().indexOf("avcdecoder") > -1) {
                            continue;
                        }

                        if (!isEmulator && codecInfo.getName().toLowerCase().indexOf("ffmpeg") > -1) {
                            continue;
                        }

                        // Fetched once here for the profile scan below.
                        MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mime);

                        // FEATURE_LowLatency exists from API 30; on older devices only the name
                        // checks can set flags.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (codecInfo.getCapabilitiesForType(mime).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)) {
                                current_capability |= MEDIACODEC_LOW_LATENCY_CAP_REGULAR;
                            }
                        }

                        // getSupportedVendorParameters exists from API 31 and needs a created
                        // codec instance. The finally block releases the instance whether or not
                        // the query succeeds, and if creation fails, these flags simply stay
                        // unset.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            MediaCodec codec = null;

                            try {
                                codec = MediaCodec.createByCodecName(codecInfo.getName());

                                for (String paramName : codec.getSupportedVendorParameters()) {
                                    if (paramName.equalsIgnoreCase("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req")) {
                                        current_capability |= MEDIACODEC_LOW_LATENCY_CAP_HISI;
                                    }

                                    if (paramName.equalsIgnoreCase("vendor.qti-ext-dec-low-latency.enable")) {
                                        current_capability |= MEDIACODEC_LOW_LATENCY_CAP_QUALCOMM;
                                    }

                                    if (paramName.equalsIgnoreCase("vendor.rtc-ext-dec-low-latency.enable")) {
                                        current_capability |= MEDIACODEC_LOW_LATENCY_CAP_EXYNOS;
                                    }

                                    if (paramName.equalsIgnoreCase("vendor.low-latency.enable")) {
                                        current_capability |= MEDIACODEC_LOW_LATENCY_CAP_AMLOGIC;
                                    }
                                }
                            } catch (Exception e)
                            {
                            }
                            finally {
                                if (null != codec) {
                                    codec.release();
                                }
                            }
                        }

                        // The name-prefix checks set the same bits as the vendor parameters, so a
                        // flag is set if either source reports it; setting a bit twice changes
                        // nothing.
                        if (isHisiDecoder(codecInfo)) {
                            current_capability |= MEDIACODEC_LOW_LATENCY_CAP_HISI;
                        }

                        if (isExynosDecoder(codecInfo)) {
                            current_capability |= MEDIACODEC_LOW_LATENCY_CAP_EXYNOS;
                        }

                        if (isQualcommDecoder(codecInfo)) {
                            current_capability |= MEDIACODEC_LOW_LATENCY_CAP_QUALCOMM;
                        }

                        // For example, a codec matching isQualcommDecoder on a renderer that
                        // passed the check gets 0x10 from its name and 0x40 here, 0x50 in total.
                        if (codecSupportMaxOperatingRate(codecInfo, isAdrenoValid)) {
                            current_capability |= MEDIACODEC_LOW_LATENCY_CAP_OPERATING_RATE;
                        }

                        if (isAmlogicDecoder(codecInfo)) {
                            current_capability |= MEDIACODEC_LOW_LATENCY_CAP_AMLOGIC;
                        }

                        // In pass 0, a codec with no flags is dropped before its profiles are
                        // examined.
                        if (pass == 0 && 0 == current_capability) {
                            continue;
                        }

                        // The codec is chosen at its first Baseline profile entry; a codec that
                        // lists no Baseline profile is never returned.
                        for (int i = 0; i < caps.profileLevels.length; i ++) {
                            MediaCodecInfo.CodecProfileLevel profileLevel = caps.profileLevels[i];

                            if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline) {
                                // MTK decoders get their own flag; c2.mtk is only taken in the second pass
                                if (0 == current_capability) {
                                    // current_capability can be zero here only in pass 1, because
                                    // pass 0 already skipped codecs with no flags. In that case an
                                    // isMTKDecoder match receives the MTK flag alone.
                                    if (isMTKDecoder(codecInfo)) {
                                        if (pass == 0 && codecInfo.getName().toLowerCase().startsWith("c2.mtk")) {
                                            // This break leaves only the profile loop, so the
                                            // search continues with the codec's next MIME type.
                                            break;
                                        }

                                        current_capability = MEDIACODEC_LOW_LATENCY_CAP_MTK;
                                    }
                                }

                                // The constructor reads this side effect right after this method
                                // returns.
                                codec_capability = current_capability;
                                return codecInfo.getName();
                            }
                        }
                    }

                }
            }

        }

        // No decoder qualified, so native init receives a null name and no flags.
        codec_capability = 0;
        return null;
    }

    public void release() {
        streamClientDeinit(nativePtr);
    }

    /**
     * Fills the long-lived deviceInfo_ from the argument via clone. deviceInfo_ is the object
     * native code receives, and its id is used for the passcode lookup.
     */
    public void start(DeviceInfo deviceInfo) {
        // copy the device info
        deviceInfo_.clone(deviceInfo);

        // versions below 3100 use relative mouse mode
        if (deviceInfo.version.toInteger() < 3100) {
            absoluteMouseMode = false;
        }

        streamClientStart(nativePtr, deviceInfo_);
    }

    public int getCurrentState() {
        return currentState;
    }

    /**
     * Updates mConnected and currentState and runs the passcode logic on the calling thread, then
     * posts the wake change and listener notification to uiHandler. For example, CONNECTING resets
     * passcodeLoaded, and the first AUTHENTICATING_PASSCODE with a saved passcode sends it
     * silently. If that state comes back, passcodeLoaded is now true, so the dialog opens instead.
     */
    private void onDeviceStateChanged(int state) {
        mConnected = IsConnectedState(state);
        currentState = state;

        // Sync online state into QSCtl
        QSCtl.instance().deviceConnected = mConnected;

        if (state == DEVICE_STATE_CONNECTING) {
            passcodeLoaded = false;
        }

        // Get saved passcode
        if (state == DEVICE_STATE_AUTHENTICATING_PASSCODE) {
            String passcode = Setting.getCredential(deviceInfo_.id);

            // A saved passcode is tried at most once per connection attempt; an empty saved value
            // goes straight to the dialog.
            if (!passcodeLoaded && passcode.length() > 0) {
                authenticate(passcode);
            }
            else {
                // Prevents stacked dialogs when this state repeats before the user answers.
                if (!authenticating) {
                    authenticating = true;
                    showAuthenticationDialog();
                }
            }
            passcodeLoaded = true;
        }

        // rendering records whether wake was turned on, so setWake is called only when the state
        // moves between connected and not connected, not on every state.
        uiHandler.post(() -> {
            if (mConnected) {
                if (!rendering) {
                    rendering = true;

                    Setting.setWake(true);
                }
            } else if (rendering) {
                rendering = false;

                Setting.setWake(false);
            }

            synchronized(listeners) {
                for (OnStreamClientListener listener : listeners) {
                    listener.onStreamStateChanged(state);
                }
            }
        });
    }

    /**
     * Discovery start and end events are only relayed, and each is posted so listeners run on
     * uiHandler's thread.
     */
    private void onDeviceSearchStarted() {
        uiHandler.post(() -> {
            synchronized(onDeviceDiscoveredListenerList) {
                for (OnDeviceDiscoveredListener listener : onDeviceDiscoveredListenerList) {
                    listener.onDeviceDiscoveryStarted();
                }
            }
        });
    }

    private void onDeviceSearchEnded() {
        uiHandler.post(() -> {
            synchronized(onDeviceDiscoveredListenerList) {
                for (OnDeviceDiscoveredListener listener : onDeviceDiscoveredListenerList) {
                    listener.onDeviceDiscoveryStopped();
                }
            }
        });
    }

    /**
     * The posted task reads mWidth and mHeight when it runs. If another size arrives first,
     * listeners receive the newer size, possibly twice.
     */
    private void onRenderVideoSizeChanged(int width, int height) {
        mWidth = width;
        mHeight = height;

        uiHandler.post(() -> {
            synchronized(listeners) {
                for (OnStreamClientListener listener : listeners) {
                    listener.onViewSizeChanged(mWidth, mHeight);
                }
            }
        });
    }

    private void onDeviceDiscovered(DeviceInfo deviceInfo) {
        deviceInfo.host = "http://" + deviceInfo.ip + "/";

        boolean updated = false;
        final List<DeviceInfo> devices = Setting.instance().devices;
        synchronized(devices) {
            for (DeviceInfo device : devices) {
                if (device.equals(deviceInfo)) {
                    device.clone(deviceInfo);

                    if (Setting.instance().currentDevice.equals(deviceInfo)) {
                        Setting.instance().currentDevice.clone(deviceInfo);
                    }
                    device.timestamp = System.currentTimeMillis();
                    updated = true;
                    break;
                }
            }

            if (!updated && !(Setting.instance().currentDevice.isValid())) {
                Setting.instance().currentDevice.clone(deviceInfo);
            }
        }

        // Listeners receive the same object whose host was set above.
        uiHandler.post(() -> {
            synchronized(onDeviceDiscoveredListenerList) {
                for (OnDeviceDiscoveredListener listener : onDeviceDiscoveredListenerList) {
                    listener.onDeviceDiscovered(deviceInfo);
                }
            }
        });
    }

    public void stop() {
        streamClientStop(nativePtr);
    }

    public void scan() {
        streamClientScan(nativePtr);
    }

    /**
     * Passes the full array length as the size.
     */
    public void enqueueInput(byte buffer[]) {
        enqueueInput(buffer, buffer.length);
    }

    public void enqueueInput(byte buffer[], int size) {
        streamClientEnqueueInput(nativePtr, buffer, size);
    }

    public void refresh() {
        streamClientRefresh(nativePtr);
    }

    public void wakeup() {
        streamClientWakeUpDevice(nativePtr);
    }

    /**
     * The arguments are forwarded unchanged and the boolean result is discarded.
     */
    public void changeResolution(int width, int height, int dpi, int _new) {
        streamClientChangeResolution(nativePtr, width, height, dpi, _new);
    }

    public int getWidth() {
        return mWidth;
    }


    public int getHeight() {
        return mHeight;
    }

    /**
     * Unlike onRenderVideoSizeChanged, this notifies listeners directly on the calling thread
     * while holding the listener lock.
     */
    private void onVideoSizeChanged(int width, int height) {
        mWidth = width;
        mHeight = height;

        synchronized(listeners) {
            for (OnStreamClientListener listener : listeners) {
                listener.onViewSizeChanged(mWidth, mHeight);
            }
        }
    }

    private void onAuthenticate(boolean success) {
    }

    private void authenticate(String passcode) {
        streamClientAuthenticate(nativePtr, passcode);
    }

    /**
     * Built once and posted again whenever a dialog is needed. Cancel stops the stream. Confirm
     * saves the passcode under deviceInfo_.id before sending it, so a later connection attempt can
     * use it without asking.
     */
    private Runnable dlgRunnable = () -> {
        FragmentManager fragmentManager = Setting.getActivity().getSupportFragmentManager();

        final SingleInputDialog dialog = new SingleInputDialog();
        dialog.title = UiUtils.getString(R.string.authorization);
        dialog.secured = true;
        dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onCancel(MessageDialog dialog) {
                authenticating = false;
                stop();
            }

            @Override
            public void onConfirm(MessageDialog dialog, Object arg) {
                String passcode = (String)arg;

                Setting.saveCredential(deviceInfo_.id, passcode);

                authenticating = false;
                authenticate(passcode);
            }
        });
        dialog.show(fragmentManager, "com.mellaro.authenticate");
    };

    /**
     * View.post queues the runnable on the UI thread, where fragment transactions must run.
     */
    private void showAuthenticationDialog() {
        View root = Setting.getActivity().findViewById(android.R.id.content).getRootView();
        root.post(dlgRunnable);
    }

    private void autoAdjustResolution() {
    }

    public void setAccountInfo(String account, String token) {
        streamClientSetAccountInfo(nativePtr, account, token);
    }

    public boolean isConnected() {
        return mConnected;
    }

    private void onConnected(boolean connected) {
        // currently nothing
    }

    /**
     * Posts to the main looper, then shares video.info from the temporary directory through a
     * FileProvider whose authority is the package name plus .provider.
     * FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the file.
     */
    private void videoInfoDumped() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            String filename = Setting.instance().getTemporaryDir() + "/" + "video.info";

            Context context = Setting.getActivity().getBaseContext();

            Uri videoURI = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filename));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("vnd.android.cursor.dir/email");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Video Information from Stream Viewer");
            intent.putExtra(Intent.EXTRA_TEXT, "Describe your problem here");
            intent.putExtra(Intent.EXTRA_STREAM, videoURI);

            Setting.getActivity().startActivity(Intent.createChooser(intent, "Send email..."));
        });
    }

    public void changeFPS(int fps) {
        streamClientChangeFPS(nativePtr, fps);
    }

    /**
     * Both connected states count, with or without video, so mConnected and rendering stay true in
     * DEVICE_STATE_CONNECTED_NO_VIDEO.
     */
    public static boolean IsConnectedState(int state) {
        return state == DEVICE_STATE_CONNECTED || state == DEVICE_STATE_CONNECTED_NO_VIDEO;
    }

    // ----------------------------------------------------------------------------------------
    // native functions
    // ----------------------------------------------------------------------------------------
    private static native void streamClientAddSubnets(long native_ptr, int subnets[]);
    public static native DeviceInfo[] decodeDevices(int current_subnet_ip, String data, String mac);
    public static native void sendWOL(DeviceInfo deviceInfo, int port, String mac, int message);
    /**
     * Every native method taking native_ptr expects the handle returned by streamClientInit.
     */
    private static native void streamClientStart(long native_ptr, Object deviceInfo);
    private static native void streamClientSetSurfaceSize(long native_ptr, int width, int height);
    private static native void streamClientChangeRenderMode(long native_ptr, int renderMode, Surface surface);
    private static native void streamClientStartUSBStreamMode(long native_ptr, int nUSBStreamMode);
    private static native void streamClientDumpVideoInfo(long native_ptr, String filename);   // save dump log to filename
    private static native void streamClientAuthenticate(long native_ptr, String passcode);
    private static native void streamClientStop(long native_ptr);
    private static native void streamClientScan(long native_ptr);
    private static native void streamClientEnqueueInput(long native_ptr, byte input[], int size);
    private static native void streamClientEnqueueCommand(long native_ptr, byte input[], int size);
    private static native void streamClientDeinit(long native_ptr);
    private static native void streamClientRefresh(long native_ptr);
    private static native boolean streamClientWakeUpDevice(long native_ptr);
    private static native long streamClientInit(StreamClient streamClientListener, String video_decoder_name, int codec_capability);
    private static native boolean streamClientChangeFPS(long native_ptr, int fps);
    private static native boolean streamClientChangeResolution(long native_ptr, int width, int height, int dpi, int _new);
    private static native void streamClientSetAllowInput(long native_ptr, boolean allow);
    private static native void streamClientSetAllowAudio(long native_ptr, boolean allow);
    private static native void streamClientSetAllowVideo(long native_ptr, boolean allow);
    private static native void streamClientSetAccountInfo(long native_ptr, String account, String token);
    public static native DeviceInfo streamClientGetCurrentDeviceInfo();

    // ----------------------------------------------------------------------------------------
    // member variables
    // ----------------------------------------------------------------------------------------
    private boolean passcodeLoaded = false;
    private boolean allowInput = true;
    private boolean allowAudio = true;
    private boolean allowVideo = true;
    public static native boolean sendCharInput(byte character);
    public static native void fillStylus(Object message, byte[] data);
    /**
     * Stays zero until streamClientInit returns in the constructor.
     */
    private long nativePtr = 0;
    private DeviceInfo deviceInfo_;
    /**
     * Created in the constructor, before native init; the discovery list is created by its field
     * initializer instead.
     */
    private List<OnStreamClientListener> listeners;
    private List<OnDeviceDiscoveredListener> onDeviceDiscoveredListenerList = new ArrayList<>();
    private int codec_capability = 0;
    private boolean rendering = false;
    /**
     * Only onDeviceStateChanged updates this; setAllowVideo and getCurrentState read it.
     */
    private int currentState = DEVICE_STATE_DISCONNECTED;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the singleton, so
     * that thread must have a Looper; every posted notification runs there.
     */
    private Handler uiHandler = new Handler();

    // ----------------------------------------------------------------------------------------
    // native variables (constants)
    // ----------------------------------------------------------------------------------------
    public static final int DEVICE_STATE_DISCONNECTED = 0;
    /**
     * Compared only for equality in this class; IsConnectedState treats 4 and 5 as connected.
     */
    public static final int DEVICE_STATE_CONNECTING = 1;
    public static final int DEVICE_STATE_AUTHENTICATING_PASSCODE = 2;
    public static final int DEVICE_STATE_AUTHENTICATING_ACCOUNT = 3;
    public static final int DEVICE_STATE_CONNECTED_NO_VIDEO = 4;
    public static final int DEVICE_STATE_CONNECTED = 5;
}

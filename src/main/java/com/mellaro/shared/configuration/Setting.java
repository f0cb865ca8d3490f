/*
 * Holds app-wide configuration as a lazily created singleton, plus static helpers for the host
 * activity, screen wake state, credential files and app directories. setApplication must be called
 * before the first instance() call, because construction reads resources, the cache directory and
 * the "settings" SharedPreferences through the stored Application. Construction loads stored
 * values, measures the largest bitmap area, then saves at once so defaults are written back.
 * Credentials are kept one file per key under the cache directory and passed with a 16-byte local
 * key through QSKeys.getDataByLocalKey, while subnets are serialized separately to subnet.dat.
 */
package com.mellaro.shared.configuration;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.mellaro.shared.QSKeys;
import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class Setting {

    private String wanBssid;
    private String wanPassword;

    public static final int VIEW_MODE_LIST = 0;
    public static final int VIEW_MODE_GRID = 1;
    public static final int VIEW_MODE_PREVIEW = 2;

    public static final int APP_ID_DSLR = 0;
    public static final int APP_ID_CLOUD = 1;
    public static int applicationId;

    public static int viewMode;
    public static float screenDensity;
    /**
     * Starts as 1600*1600 = 2,560,000 and is replaced in the constructor by the Canvas maximum
     * bitmap width times height, so it holds a pixel count rather than a width.
     */
    public static int MAX_SCREEN_WIDTH = 1600 * 1600;
    public static final String EMULATOR = "";

    public boolean autoFitDeviceScreenRatio = false;
    public long lastConnectedTimestamp = 0;
    public int lastConnectedScreen = 0;
    public int lastVideoWidth = 0;
    public int lastVideoHeight = 0;
    public int fps = 0;
    public int renderMode = 0;

    public boolean isInMultiWindowMode = false;
    public boolean vrMode = false;

    /**
     * Sixteen bytes read from, or first created in, Credentials/key by loadSettings; getCredential
     * and saveCredential pass it to QSKeys.
     */
    public byte[] localKey;

    public boolean firstUse;
    /**
     * Created by instance(); setWake locks on it and the credential methods read its localKey, so
     * those need instance() to have run.
     */
    private static Setting _instance;
    public FileSortType fileSortType;

    /**
     * Window owner used by setWake and turnScreenOn; set only through setActivity.
     */
    private static FragmentActivity _activity;
    private static Application _mainApp;
    /**
     * Set to the application cache directory by loadSettings and returned by getDataDir; it roots
     * Credentials and subnet.dat and is null until the singleton exists.
     */
    private static String mSettingPath;
    /**
     * Persisted to subnet.dat through Java serialization, not SharedPreferences.
     */
    public ArrayList<Integer> subnets = new ArrayList<>();

    public boolean showHiddenFiles;
    public int keyboardType = 105;
    public boolean renameFileExtension;

    public boolean showHint1;
    public boolean showHint2;
    public boolean showHint3;

    public boolean simpleUIMode = false;

    public static boolean DEBUG;

    /**
     * wakeCounter counts outstanding keep-screen-on requests; screen_on records whether setWake
     * last added FLAG_KEEP_SCREEN_ON.
     */
    private static boolean screen_on = false;
    private static int wakeCounter = 0;

    public long firmwareBuildVersion = 0;
    public long lastFirmwareCheckTimestamp = 0;

    public List<DeviceInfo> devices = new ArrayList<>();
    public DeviceInfo currentDevice = new DeviceInfo();
    public String lastIp = null;
    public String appVersion = "";

    /**
     * Resets only the bookkeeping and leaves the window alone, so a flag already set stays set
     * until turnScreenOn(false) or another on/off pair through setWake clears it.
     */
    public static void resetWakeCounter() {
        wakeCounter = 0;
        screen_on = false;
    }

    /**
     * Reports whether any setWake(true) request is still outstanding.
     */
    public static boolean screenIsOn() {
        return wakeCounter > 0;
    }

    /**
     * Each true call increments and each false call decrements, with the count clamped at zero;
     * the window flag is added only when the count becomes positive and cleared only when it
     * returns to zero. Example: true, true, false leaves count 1 and the screen on; one more false
     * reaches 0 and clears the flag. Any exception, such as no singleton yet to lock on or no
     * activity set, is printed and false is returned.
     */
    public static boolean setWake(boolean on) {
        try {
            synchronized (_instance) {
                if (on) {
                    wakeCounter++;
                } else {
                    wakeCounter--;
                }
                if (wakeCounter < 0) {
                    wakeCounter = 0;
                }
                if (wakeCounter > 0 && screen_on != true) {
                    screen_on = true;
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                if (wakeCounter == 0 && screen_on == true) {
                    screen_on = false;
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Sets or clears the flag directly, bypassing wakeCounter and screen_on, so it can disagree
     * with setWake's bookkeeping.
     */
    public static void turnScreenOn(boolean isOn) {
        Window window = _activity.getWindow();
        if (isOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Versions get defaults before loadSettings so they stay non-null if loading fails early, and
     * saveSettings runs last so a first run writes defaults and the current app version back.
     */
    private Setting() {
        screenDensity = _mainApp.getResources().getDisplayMetrics().scaledDensity;
        firstUse = true;

        fileSortType = FileSortType.Name;
        firmwareVersion = new Version();
        kernelVersion = new Version();

        loadSettings();

        // A fresh Canvas reports the device's maximum bitmap size; for example 4096 by 4096 gives
        // 16,777,216.
        Canvas canvas = new Canvas();
        MAX_SCREEN_WIDTH = canvas.getMaximumBitmapWidth() * canvas.getMaximumBitmapHeight();

        saveSettings();
    }

    /**
     * Falls back to "/" when external storage has no directory.
     */
    public static String getDocumentPath() {
        File dir = Environment.getExternalStorageDirectory();
        if (dir == null) {
            return "/";
        }
        return dir.getPath();
    }

    /**
     * Reads the whole file named by key into an array sized from its length, passes it with
     * localKey to QSKeys.getDataByLocalKey, then decodes that same array as UTF-8. A missing file
     * or any exception yields an empty string, so callers cannot tell absence from failure.
     */
    public static String getCredential(String key) {
        File file = new File(mSettingPath + "/Credentials/" + key);
        try {
            if (file.exists()) {
                byte[] bytes = new byte[(int) file.length()];
                FileInputStream fileInputStream = new FileInputStream(file);
                fileInputStream.read(bytes);
                fileInputStream.close();
                QSKeys.getDataByLocalKey(bytes, _instance.localKey);
                return new String(bytes, Charset.forName("UTF-8"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Always deletes the old file first, so an empty or null value simply removes the credential
     * and reports true. Otherwise the UTF-8 bytes go through QSKeys.getDataByLocalKey with
     * localKey before being written; any exception returns false.
     */
    public static boolean saveCredential(String key, String value) {
        File file = new File(mSettingPath + "/Credentials/" + key);
        try {
            if (file.exists()) {
                file.delete();
            }
            if (TextUtils.isEmpty(value)) {
                return true;
            }

            file.createNewFile();
            byte[] bytes = value.getBytes(Charset.forName("UTF-8"));
            QSKeys.getDataByLocalKey(bytes, _instance.localKey);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Persists the current lastCleaningTime value; this is the only place that key is written,
     * since saveSettings omits it. Errors are ignored.
     */
    public void clearCache() {
        try {
            SharedPreferences sharedPreferences = _mainApp.getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("lastCleaningTime", lastCleaningTime);
            editor.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Without a current device id, returns a fixed http URI; otherwise builds an hfs URI with the
     * id as host.
     */
    public Uri getDeviceUri() {
        if (currentDevice == null || TextUtils.isEmpty(currentDevice.id)) {
            return Uri.parse("http://127.1.1.1/");
        }
        return Uri.parse("hfs://" + currentDevice.id + "/");
    }

    /**
     * The reflected result is not stored in _mainApp, so every call before setApplication repeats
     * the lookup, and null comes back if it throws.
     */
    public static Application getApplication() {
        if (_mainApp != null) {
            return _mainApp;
        }

        // Fall back to the hidden ActivityThread API when no application was registered
        Application application = null;
        try {
            Class<?> atClass = Class.forName("android.app.ActivityThread");
            Method currentApplicationMethod = atClass.getMethod("currentApplication");
            application = (Application) (currentApplicationMethod.invoke(null, (Object[]) null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return application;
    }

    /**
     * Also derives DEBUG from the FLAG_DEBUGGABLE bit; passing null clears the application but
     * leaves DEBUG as it was.
     */
    public static void setApplication(Application application) {
        _mainApp = application;

        if (_mainApp != null) {
            Setting.DEBUG = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    public static FragmentActivity getActivity() {
        return _activity;
    }

    public static void setActivity(FragmentActivity activity) {
        _activity = activity;
    }

    private long lastCleaningTime;

    /**
     * Creates the singleton lazily without locking; the first call must come after setApplication,
     * because the constructor dereferences _mainApp.
     */
    public static Setting instance() {
        if (_instance == null) {
            _instance = new Setting();
        }
        return _instance;
    }

    /**
     * Returns the manifest versionName, or "1.0.0" when the package lookup throws
     * NameNotFoundException; it needs setApplication to have run.
     */
    public static String getVersion() {
        String version = "1.0.0";
        try {
            PackageInfo packageInfo = _mainApp.getPackageManager().getPackageInfo(_mainApp.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    static public String appName() {
        return UiUtils.getString(R.string.app_name);
    }

    /**
     * Two nested try blocks keep a failure in the preference section from skipping the subnet
     * load, while the outer one catches failures reading subnet.dat. Absent keys fall back to the
     * defaults given inline, such as showHiddenFiles true.
     */
    @SuppressWarnings("unchecked")
    private void loadSettings() {
        try {
            try {
                // Credentials, the key file and subnet.dat all live under the cache directory.
                mSettingPath = _mainApp.getCacheDir().getPath();

                File dir = new File(mSettingPath + "/Credentials/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Videos goes under the external cache directory, not under mSettingPath.
                dir = new File(_mainApp.getExternalCacheDir() + "/Videos/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                localKey = new byte[16];
                File file = new File(mSettingPath + "/Credentials/key");
                // A key file of exactly 16 bytes is reused; any other size or absence makes a new
                // SecureRandom key that replaces the file, so credentials saved earlier are from
                // then on passed to QSKeys with a different key.
                if (file.exists() && file.length() == 16) {
                    FileInputStream fis = new FileInputStream(file);
                    fis.read(localKey);
                    fis.close();
                } else {
                    SecureRandom random = new SecureRandom();
                    random.nextBytes(localKey);
                    file.delete();
                    file.createNewFile();
                    FileOutputStream fs = new FileOutputStream(file);
                    fs.write(localKey);
                    fs.flush();
                    fs.close();
                }

                SharedPreferences sharedPreferences = _mainApp.getSharedPreferences("settings", Context.MODE_PRIVATE);
                firstUse = sharedPreferences.getBoolean("firstUse", true);
                showHiddenFiles = sharedPreferences.getBoolean("showHiddenFiles", true);
                wanBssid = sharedPreferences.getString("wanBssid", "");
                wanPassword = sharedPreferences.getString("wanPassword", "");
                // With no stored value, the last cleaning time reads as the moment of loading.
                lastCleaningTime = sharedPreferences.getLong("lastCleaningTime", System.currentTimeMillis());
                kernelVersion = Version.version(sharedPreferences.getString("kernelVersion", "0.0.0.0"));
                firmwareVersion = Version.version(sharedPreferences.getString("firmwareVersion", "0.0.0.0"));
                fps = sharedPreferences.getInt("fps", 0);
                renderMode = sharedPreferences.getInt("renderMode", 0);
                lastConnectedScreen = sharedPreferences.getInt("lastConnectedScreen", 0);
                lastConnectedTimestamp = sharedPreferences.getLong("lastConnectedTimestamp", 0);
                lastVideoHeight = sharedPreferences.getInt("lastVideoHeight", 0);
                lastVideoWidth = sharedPreferences.getInt("lastVideoWidth", 1);
                keyboardType = sharedPreferences.getInt("keyboardType", 105);
                lastVideoWidth = sharedPreferences.getInt("lastVideoWidth", 1);

                vrMode = sharedPreferences.getBoolean("vrMode", false);
                firmwareBuildVersion = sharedPreferences.getLong("firmwareBuildVersion", 0);
                lastFirmwareCheckTimestamp = sharedPreferences.getLong("lastFirmwareCheckTimestamp", 0);

                // The device reads its own keys from the same preferences; saveSettings mirrors
                // this with currentDevice.save.
                currentDevice.load(sharedPreferences);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Without subnet.dat the list stays empty; the stored object is cast unchecked to
            // ArrayList<Integer>.
            String subnetPathName = getDataDir() + "/subnet.dat";
            if (!new File(subnetPathName).exists()) {
                return;
            }
            try (FileInputStream fileInputStream = new FileInputStream(subnetPathName)) {
                try (ObjectInputStream in = new ObjectInputStream(fileInputStream)) {
                    subnets = (ArrayList<Integer>) in.readObject();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String uri2Str(Uri uri) {
        if (uri == null) {
            return "";
        }
        return uri.toString();
    }

    /**
     * Writes with commit(), which blocks until the preferences are on disk. The appVersion key
     * comes from getVersion(), and the appVersion field is left unchanged.
     */
    private void saveSettings() {
        try {
            try {
                String appVersion = getVersion();
                SharedPreferences sharedPreferences = _mainApp.getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putBoolean("firstUse", firstUse);
                editor.putBoolean("showHiddenFiles", showHiddenFiles);
                editor.putString("wanBssid", wanBssid);
                editor.putString("wanPassword", wanPassword);
                editor.putString("appVersion", appVersion);
                editor.putString("firmwareVersion", firmwareVersion.toString());
                editor.putString("kernelVersion", kernelVersion.toString());
                editor.putInt("fps", fps);
                editor.putInt("renderMode", renderMode);
                editor.putInt("lastConnectedScreen", lastConnectedScreen);
                editor.putLong("lastConnectedTimestamp", lastConnectedTimestamp);
                editor.putInt("lastVideoWidth", lastVideoWidth);
                editor.putInt("lastVideoHeight", lastVideoHeight);
                editor.putInt("keyboardType", keyboardType);

                editor.putBoolean("vrMode", vrMode);
                editor.putLong("firmwareBuildVersion", firmwareBuildVersion);
                editor.putLong("lastFirmwareCheckTimestamp", lastFirmwareCheckTimestamp);

                currentDevice.save(editor);

                editor.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // subnet.dat is deleted and rewritten on every save, even for an empty list; a failed
            // createNewFile is ignored, and FileOutputStream creates the file itself if it is
            // missing.
            String subnetPathName = getDataDir() + "/subnet.dat";
            File file = new File(subnetPathName);
            if (file.exists()) {
                file.delete();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
            }

            try (FileOutputStream output = new FileOutputStream(subnetPathName)) {
                try (ObjectOutputStream out = new ObjectOutputStream(output)) {
                    out.writeObject(subnets);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing until instance() has created the singleton, so it never triggers loading.
     */
    static public void save() {
        if (_instance != null) {
            _instance.saveSettings();
        }
    }

    public enum FileType {Unknown, Subtitle, Audio, Audio_Ex, Video, Video_Ex, Picture, Picture_Ex, PDF, Word, Excel, PowerPoint, Keynotes, Pages, Numbers, Text, Html, Zip, Apk, Contacts, Calendar, Directory, Picture_Raw}

    public enum FileSortType {Name, Size, Date, Type;}

    public enum MusicRepeatType {None, All, One}

    public enum TransitionType {Random, MoveIn, Push, Reveal, Fade}

    /**
     * Collects each missing path from the target up to the first existing ancestor, then calls
     * mkdir from the outermost down. Example: with /a existing, /a/b/c gives the list [c, b] and
     * creates b, then c. An existing path does nothing.
     */
    public void createDirectory(String path) {
        File file = new File(path);
        List<File> list = new ArrayList<File>();
        while (!file.exists()) {
            list.add(file);
            file = file.getParentFile();
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            File f = list.get(i);
            f.mkdir();
        }
    }

    /**
     * Deletes any existing target before opening the source, creates parent directories via
     * createDirectory, then copies in 1 KB chunks until read returns 0 or -1. A missing source
     * therefore throws after the old target is already gone.
     */
    public void copyFile(String sourceFile, String targetFile) throws IOException {
        File source = new File(sourceFile);
        File target = new File(targetFile);
        if (target.exists()) {
            target.delete();
        }
        createDirectory(target.getParent());
        FileInputStream fis = new FileInputStream(source);
        FileOutputStream fos = new FileOutputStream(target);
        byte[] buffer = new byte[1024];
        int len;
        try {
            do {
                len = fis.read(buffer);
                if (len > 0) {
                    fos.write(buffer, 0, len);
                }
            } while (len > 0);
        } finally {
            fis.close();
            fos.close();
        }
    }

    /**
     * Has a trailing slash, unlike getTemporaryDir; neither method creates the directory.
     */
    public String getFileCacheDir() {
        return getDataDir() + "/" + "AppCache" + "/";
    }

    public String getTemporaryDir() {
        return getDataDir() + "/" + "Tmp";
    }

    /**
     * Null until loadSettings has set mSettingPath.
     */
    public static String getDataDir() {
        return mSettingPath;
    }

    public Version firmwareVersion;
    public Version kernelVersion;

}

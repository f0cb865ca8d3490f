/*
 * The start (see shared/stand-ins.md, section 5): starts two device stand-ins on loopback, the
 * cloud account stand-in and the firmware server stand-in, launches the manifest's launcher activity under Robolectric, adds their subnet through the
 * Settings tab (a PNG of the tab under target/), picks the device without a passcode from the
 * device list, lets it stream a few seconds, saves a PNG of the screen under target/ and prints
 * the texts the screen shows and the lines the device received. -Dstart.tv=true opens the TV UI
 * instead, skips signing in and loads the grid of the devices found on the LAN. Surefire does not pick
 * this class up by itself: run it with -Dtest=Start (README).
 */
package com.mellaro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellaro.shared.MainActivity;
import com.mellaro.shared.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        boolean tv = Boolean.getBoolean("start.tv");
        try (FakeDevice withPasscode = new FakeDevice("127.0.0.2", "5a0000000002", "Office PC", "1234", false).start();
             FakeDevice open = new FakeDevice("127.0.0.3", "5a0000000003", "Lab PC", null, true).start();
             CloudServer cloud = new CloudServer(withPasscode, open);
             FirmwareServer firmware = new FirmwareServer(250101090000L)) {
            System.out.println("cloud account stand-in (custom cloud server): " + cloud.url());
            System.out.println("firmware server stand-in: https://vendor.example/fw/latest.txt = " + firmware.info());
            if (tv) {
                UiModeManager uiModeManager = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
                shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
                // the TV UI has no subnet screen: the subnet is the one the phone UI kept
                UiDriver.keepLoopbackSubnet();
            }
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            run(2000);
            UiDriver ui = new UiDriver(activity);
            if (!tv) {
                ui.addSubnet("127.0.0.0");
                ui.tab(R.id.navigation_settings);
                screenshot(activity, new File("target/start-settings.png"));
                ui.tab(R.id.navigation_home);
                ui.pickDevice("Lab PC");
                ui.waitFor(() -> open.streamLines().size() > 0, 10000);
                run(3000);
            } else {
                // skips signing in and lists the devices found on the LAN
                ui.click(R.id.button_skip);
                ui.click(R.id.button_load);
                run(3000);
            }
            screenshot(activity, new File("target/start-" + (tv ? "tv" : "phone") + ".png"));
            System.out.println("=== texts on the screen ===");
            printTexts(activity.getWindow().getDecorView());
            System.out.println("=== lines 127.0.0.3 received ===");
            open.streamLines().forEach(System.out::println);
            System.out.println("=== lines 127.0.0.2 received ===");
            withPasscode.streamLines().forEach(System.out::println);
            controller.pause().stop().destroy();
        }
    }

    /**
     * Lets background threads work while the main looper runs what they post; the looper's clock
     * moves on with the real one, so delayed posts run too.
     */
    static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(50);
        }
        return condition.getAsBoolean();
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2160);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

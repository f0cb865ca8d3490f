/*
 * Part of the start's stand-in user (shared/stand-ins.md, section 5): taps through MainActivity's
 * screens the way a user does, for the start and the tests. Not part of the app.
 */
package com.mellaro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mellaro.shared.R;
import com.mellaro.shared.configuration.Setting;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class UiDriver {
    public final FragmentActivity activity;

    public UiDriver(FragmentActivity activity) {
        this.activity = activity;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * Before an activity starts: keeps the 127.0.0.* subnet to scan, as the phone UI's subnet
     * screen saves it (the first octet in the low byte).
     */
    public static void keepLoopbackSubnet() {
        Setting.setApplication(RuntimeEnvironment.getApplication());
        Setting.instance().subnets.add(127);
        Setting.save();
    }

    public void run(long ms) {
        Start.run(ms);
    }

    public boolean waitFor(BooleanSupplier condition, long ms) {
        return Start.waitFor(condition, ms);
    }

    public void tab(int itemId) {
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(itemId);
        run(100);
    }

    public void click(int id) {
        View view = find(id);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        run(100);
    }

    /** Taps the middle of the view through its window, as a finger does: a view on top takes it. */
    public void touch(int id) {
        View view = find(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(100);
    }

    /** The shown view with that id, in the activity or in a shown dialog. */
    public View find(int id) {
        for (DialogFragment dialog : dialogs()) {
            View view = dialog.getView() == null ? null : dialog.getView().findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return activity.findViewById(id);
    }

    public List<DialogFragment> dialogs() {
        List<DialogFragment> out = new ArrayList<>();
        collect(activity.getSupportFragmentManager().getFragments(), out);
        return out;
    }

    private static void collect(List<Fragment> fragments, List<DialogFragment> out) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment && fragment.isAdded() && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                out.add((DialogFragment) fragment);
            }
            if (fragment.isAdded()) {
                collect(fragment.getChildFragmentManager().getFragments(), out);
            }
        }
    }

    public void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    /** Settings tab, subnet screen: adds the first three octets of the address and goes back. */
    public void addSubnet(String subnet) {
        tab(R.id.navigation_settings);
        click(R.id.ll_subnet);
        run(500);
        type(R.id.txt_subnet, subnet.substring(0, subnet.lastIndexOf('.')));
        click(R.id.button_add);
        click(R.id.button_back);
        run(500);
        tab(R.id.navigation_home);
    }

    /** Opens the device list, waits for the device and picks it. */
    public void pickDevice(String title) {
        View list = activity.findViewById(R.id.button_list);
        // SimpleMainActivity opens the list from its connect prompt
        (list != null ? list : activity.findViewById(R.id.rl_connect_device)).performClick();
        run(200);
        pickListed(title);
    }

    /** Waits for the device in the device list shown and picks it. */
    public void pickListed(String title) {
        if (!waitFor(() -> position(title) >= 0, 10000)) {
            throw new AssertionError("device " + title + " not listed");
        }
        ListView devices = (ListView) find(R.id.list_devices);
        int position = position(title);
        devices.performItemClick(devices.getAdapter().getView(position, null, devices), position, 0);
        run(200);
    }

    /** The position of the row whose texts include the title, -1 when none. */
    public int position(String title) {
        View view = find(R.id.list_devices);
        if (!(view instanceof ListView)) {
            return -1;
        }
        ListView devices = (ListView) view;
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            View row = devices.getAdapter().getView(i, null, devices);
            if (texts(row).contains(title)) {
                return i;
            }
        }
        return -1;
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Picks an item of the popup menu just shown. */
    public void popupItem(String title) {
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView items = listIn(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (texts(items.getAdapter().getView(i, null, items)).contains(title)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                run(200);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The texts of the visible TextViews under the view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}

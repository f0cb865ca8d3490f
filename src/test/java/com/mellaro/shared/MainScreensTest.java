/*
 * Launches MainActivity and checks which fragment its containers hold. The phone layout switches
 * among four fragments from the bottom navigation and labels every tab, while television mode
 * places a TVFragment in R.id.tv_fragment. TVActivity is created through the onCreate overload
 * that takes a PersistableBundle and must show the same fragment.
 */
package com.mellaro.shared;

import static org.junit.Assert.assertTrue;

import android.os.PersistableBundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mellaro.stubs.UiDriver;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The start: the phone UI and its four tabs, the TV UI in television mode and TVActivity. */
public class MainScreensTest extends AppTestBase {

    private static Fragment shown(FragmentActivity activity, int containerId) {
        // Returns the fragment the support manager holds in the container, or null when there is
        // none, which fails the instanceof checks.
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    @Test
    public void phoneUiSwitchesTheFourTabs() {
        MainActivity activity = launch();
        assertTrue(shown(activity, R.id.content_view) instanceof HomeFragment);
        ui.tab(R.id.navigation_connectivity);
        assertTrue(shown(activity, R.id.content_view) instanceof ConnectivityFragment);
        ui.tab(R.id.navigation_my);
        assertTrue(shown(activity, R.id.content_view) instanceof MyFragment);
        ui.tab(R.id.navigation_settings);
        assertTrue(shown(activity, R.id.content_view) instanceof SettingsFragment);
        ui.tab(R.id.navigation_home);
        // Coming back to home last checks that the first tab can be shown again, not only at
        // start.
        assertTrue(shown(activity, R.id.content_view) instanceof HomeFragment);
        // every tab shows its title, not only the chosen one
        assertTrue(UiDriver.texts(activity.findViewById(R.id.nav_view)).containsAll(List.of(UiUtils.getString(R.string.title_home),
                UiUtils.getString(R.string.title_connectivity), UiUtils.getString(R.string.title_my), UiUtils.getString(R.string.title_settings))));
    }

    @Test
    public void televisionModeOpensTheTvUi() {
        // television() is called before launch, so the activity starts in that mode.
        television();
        MainActivity activity = launch();
        assertTrue(shown(activity, R.id.tv_fragment) instanceof TVFragment);

        // declared persistAcrossReboots, so the framework creates it through the persistable onCreate
        TVActivity tv = Robolectric.buildActivity(TVActivity.class).get();
        InstrumentationRegistry.getInstrumentation().callActivityOnCreate(tv, null, new PersistableBundle());
        assertTrue(shown(tv, R.id.tv_fragment) instanceof TVFragment);
    }
}

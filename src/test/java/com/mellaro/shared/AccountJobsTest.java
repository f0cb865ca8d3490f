/*
 * Drives the My tab, the bind step of the Connectivity tab and the TV account screen of
 * MainActivity against a CloudServer, using the two FakeDevice objects that AppTestBase starts.
 * Logins go through signIn, which points the form at this test's CloudServer URL. The tests then
 * check both the screen and the records kept by the CloudServer or the device. startCloud and
 * stopCloud bracket every test, so each test begins with AccountService signed out and skip-login
 * off.
 */
package com.mellaro.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mellaro.shared.dialog.SingleInputDialog;
import com.mellaro.shared.services.AccountService;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.stubs.CloudServer;
import com.mellaro.stubs.FakeDevice;
import com.mellaro.stubs.UiDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.List;

/** The My tab, binding and the TV UI against the cloud stand-in: jobs 16, 25, 26 and 27. */
public class AccountJobsTest extends AppTestBase {
    private CloudServer cloud;

    @Before
    public void startCloud() throws IOException {
        cloud = new CloudServer(office, lab);
    }

    /**
     * This runs before AppTestBase.stopDevices, so the account is signed out and the CloudServer
     * is closed while the activity still exists.
     */
    @After
    public void stopCloud() {
        AccountService.logout();
        AccountService.setSkipLogin(false);
        cloud.close();
    }

    /**
     * Fills the login form, turns on the custom-server switch, types the CloudServer URL into the
     * server field and submits. The click only starts the login, so callers wait for the outcome
     * themselves.
     */
    private void signIn(String email, String password) {
        ui.type(R.id.text_email, email);
        ui.type(R.id.text_password, password);
        ((SwitchMaterial) ui.find(R.id.sw_custom_cloud_server)).setChecked(true);
        ui.type(R.id.text_custom_server, cloud.url());
        ui.click(R.id.button_login);
    }

    /**
     * Only the cards the RecyclerView currently holds as children are scanned. A card matches when
     * any of its texts equals the title. Tests use the null return to check that a card has left
     * the grid.
     */
    private View card(String title) {
        RecyclerView grid = (RecyclerView) ui.find(R.id.grd_devices);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (UiDriver.texts(grid.getChildAt(i)).contains(title)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** Binds the device to the signed-in account, as the device's own bind step does. */
    private static int bind(FakeDevice device) {
        // Only the id and the title are filled in. Callers that check the result expect 0.
        com.mellaro.shared.configuration.DeviceInfo info = new com.mellaro.shared.configuration.DeviceInfo();
        info.id = device.id;
        info.title = device.name;
        return AccountService.bind(info);
    }

    /**
     * Throws NullPointerException when no card shows that title, because card returns null.
     */
    private String subtitle(String title) {
        return ((TextView) card(title).findViewById(R.id.text_subtitle)).getText().toString();
    }

    private void answer(String text) {
        // Waits for a SingleInputDialog, writes the text into every one shown and taps its OK,
        // then runs the UI for 300 ms so the click's work takes effect.
        waitFor("input dialog", () -> ui.dialogs().stream().anyMatch(d -> d instanceof SingleInputDialog));
        for (DialogFragment d : ui.dialogs()) {
            if (d instanceof SingleInputDialog) {
                ((SingleInputDialog) d).dlg_input.setText(text);
                d.getView().findViewById(R.id.dlg_ok).performClick();
            }
        }
        ui.run(300);
    }

    /**
     * Three logins are tried in turn on one screen: an unknown account, an account not yet
     * activated, and the right password. Each error must reach text_message before the next try.
     */
    @Test
    public void signInShowsWhatIsWrongThenTheAccountAndSignsOut() {
        launch();
        ui.tab(R.id.navigation_my);
        signIn("alice@example.com", "wrong-one");
        waitFor("no such account", () -> UiUtils.getString(R.string.login_account_not_exists).equals(text(R.id.text_message)));
        signIn("bob@example.com", "hunter22");
        waitFor("not activated", () -> UiUtils.getString(R.string.login_account_not_activated).equals(text(R.id.text_message)));
        signIn("alice@example.com", "secret123");
        waitFor("signed in", () -> "alice@example.com".equals(text(R.id.text_username)));

        // Signing out goes through a confirm dialog. Afterwards the login panel is visible again
        // and the account id is empty.
        ui.click(R.id.button_logout);
        confirm(R.string.you_are_about_to_logout);
        assertEquals(View.VISIBLE, ui.find(R.id.my_login).getVisibility());
        assertTrue(AccountService.getAccountId().isEmpty());
    }

    /**
     * The device is streamed from first, the account signs in, and only then is the device picked
     * on the Connectivity tab. Its ll_step5 row is tapped once to bind and once more to unbind.
     */
    @Test
    public void bridgedDeviceIsBoundToTheAccountAndUnbound() {
        lab.bridgedIp = "192.168.50.3";
        launch();
        connect("Lab PC", StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);
        ui.tab(R.id.navigation_my);
        signIn("alice@example.com", "secret123");
        waitFor("signed in", AccountService::isAuthenticated);
        ui.tab(R.id.navigation_connectivity);
        ui.pickDevice("Lab PC");
        waitFor("status", () -> ui.find(R.id.ll_step5).getVisibility() == View.VISIBLE);

        ui.click(R.id.ll_step5);
        confirm(R.string.are_you_sure_you_want_to_bind_device);
        waitFor("bound", () -> cloud.boundDevices("alice@example.com").contains(lab.id));
        // The device keeps its own record of the account it was bound to, and this must equal the
        // signed-in account id.
        assertEquals(AccountService.getAccountId(), lab.account);
        confirm(R.string.device_bound_sucessfully);

        ui.click(R.id.ll_step5);
        confirm(R.string.are_you_sure_you_want_to_unbind_device);
        waitFor("unbound", () -> cloud.boundDevices("alice@example.com").isEmpty());
        // Unbinding leaves the device's account field as an empty string.
        assertEquals("", lab.account);
    }

    @Test
    public void cloudDevicesAreListedConnectedRenamedAndWoken() {
        launch();
        ui.tab(R.id.navigation_my);
        signIn("alice@example.com", "secret123");
        waitFor("signed in", AccountService::isAuthenticated);
        // Both devices are bound directly through AccountService, not through the UI, and each
        // call must return 0.
        assertEquals(0, bind(office));
        assertEquals(0, bind(lab));

        ui.click(R.id.button_load);
        waitFor("listed", () -> card("Office PC") != null);
        // a device the account no longer holds leaves the grid as soon as the list comes back
        assertEquals(0, AccountService.unbind(office.id));
        ui.find(R.id.button_load).performClick();
        // The load button stays disabled while a refresh runs, so its coming back marks the
        // returned list.
        waitFor("refreshed", () -> ui.find(R.id.button_load).isEnabled());
        assertNull(card("Office PC"));
        waitFor("listed", () -> card("Lab PC") != null);
        // Connecting from the card's own button must bring the stream up without video.
        card("Lab PC").findViewById(R.id.button_connect).performClick();
        waitForState(StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);

        ui.tab(R.id.navigation_my);
        card("Lab PC").findViewById(R.id.button_more).performClick();
        // Rename is chosen from the card's popup menu, and the new name must reach the device.
        ui.popupItem(UiUtils.getString(R.string.rename));
        answer("Lab Renamed");
        waitFor("renamed", () -> "Lab Renamed".equals(lab.name));

        card("Lab Renamed").findViewById(R.id.button_more).performClick();
        ui.popupItem(UiUtils.getString(R.string.send_wol_to_mac));
        // G is not a hex digit, so this address must be refused with the invalid-format message
        // dialog.
        answer("00-11-22-33-44-5G");
        assertTrue(ui.dialogs().stream().anyMatch(d -> UiUtils.getString(R.string.wol_mac_address_format_is_invalid)
                .contentEquals(((TextView) d.getView().findViewById(R.id.dlg_message)).getText())));
        card("Lab Renamed").findViewById(R.id.button_more).performClick();
        ui.popupItem(UiUtils.getString(R.string.send_wol_to_mac));
        answer("00-11-22-33-44-55");
        List<String> lines = lab.streamLines();
        // The address is typed with dashes and must reach the device's stream lines with the
        // separators removed. The lines variable only feeds the failure label.
        waitFor("woken " + lines, () -> lab.streamLines().stream().filter("wol 1 001122334455"::equals).count() == 2);
    }

    @Test
    public void tvUiSkipsOrSignsInListsConnectsAndSignsOut() {
        // Television mode is set before launch, and the TV screen then offers a skip button in
        // place of signing in.
        television();
        // the subnet the phone UI added earlier
        UiDriver.keepLoopbackSubnet();
        launch();
        // Skipping sets AccountService's skip-login flag and shows the signed-in panel without any
        // account.
        ui.click(R.id.button_skip);
        assertTrue(AccountService.isSkipLogin());
        assertEquals(View.VISIBLE, ui.find(R.id.my_logined).getVisibility());

        ui.click(R.id.iv_account);
        signIn("carol@example.com", "letmein99");
        // The locked account's reply appears as the unknown-error text, formatted with the
        // CloudServer.LOCKED code.
        waitFor("unknown error with its code", () -> String.format(UiUtils.getString(R.string.login_unknown_error), CloudServer.LOCKED)
                .equals(text(R.id.text_message)));

        signIn("alice@example.com", "secret123");
        waitFor("signed in", () -> "alice@example.com".equals(text(R.id.text_username)));
        // Binding Office PC puts it on the cloud list, while Lab PC is found by the LAN scan.
        bind(office);
        // a refresh asked for while the first LAN scan still runs is ignored
        waitFor("first scan ended", () -> ui.find(R.id.button_load).isEnabled());
        ui.click(R.id.button_load);
        // the load button comes back when both the LAN scan and the cloud list have ended
        waitFor("listed", () -> ui.find(R.id.button_load).isEnabled() && card("Lab PC") != null && card("Office PC") != null);
        ui.run(500);
        // the account's device shows when it was last seen; the one found on the LAN its address
        assertTrue(subtitle("Office PC"), subtitle("Office PC").startsWith("Last seen"));
        assertEquals("127.0.0.3", subtitle("Lab PC"));
        // Exactly two cards must show, one per device, even though a device can come from both the
        // cloud list and the LAN scan.
        assertEquals(2, ((RecyclerView) ui.find(R.id.grd_devices)).getAdapter().getItemCount());
        card("Lab PC").findViewById(R.id.button_connect).performClick();
        waitForState(StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);

        ui.click(R.id.iv_account);
        // On TV the sign-out confirmation is a platform AlertDialog, not the app's own dialog, so
        // it is reached through ShadowAlertDialog.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ui.run(200);
        assertEquals(View.VISIBLE, ui.find(R.id.my_login).getVisibility());
        assertTrue(AccountService.getAccountId().isEmpty());
    }

    /**
     * A refresh is started and the activity is paused for 3000 ms of looper time. After resuming,
     * the load button must be enabled again, and a new refresh must list Lab PC.
     */
    @Test
    public void tvRefreshLeftBeforeTheScanEndsRunsAgainOnReturn() {
        television();
        UiDriver.keepLoopbackSubnet();
        launch();
        ui.click(R.id.button_skip);
        waitFor("first scan ended", () -> ui.find(R.id.button_load).isEnabled());
        ui.find(R.id.button_load).performClick();
        // the screen is left before the LAN scan reports its end
        controller.pause();
        ui.run(3000);
        controller.resume();
        waitFor("load button back", () -> ui.find(R.id.button_load).isEnabled());
        ui.click(R.id.button_load);
        waitFor("listed", () -> card("Lab PC") != null);
    }
}

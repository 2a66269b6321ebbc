package de.welralia.lookup.ui.accounts;

import static de.welralia.lookup.ui.accounts.ScreenHelper.activate;
import static de.welralia.lookup.ui.accounts.ScreenHelper.clickDialogButton;
import static de.welralia.lookup.ui.accounts.ScreenHelper.dialogMessage;
import static de.welralia.lookup.ui.accounts.ScreenHelper.logIn;
import static de.welralia.lookup.ui.accounts.ScreenHelper.openAccounts;
import static de.welralia.lookup.ui.accounts.ScreenHelper.start;
import static de.welralia.lookup.ui.accounts.ScreenHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.GadgetsActivity;
import unnamed.Preferences;
import unnamed.StubServerFixture;

/**
 * The device limit met on the accounts screen: LoginFailedFragment, then the devices screen, whose
 * list shows the devices of the licence code or reader; removing one frees the place.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public StubServerFixture server = new StubServerFixture(folder);

    private Activity accounts;

    @Before
    public void setUp() throws Exception {
        // Both allow one device, so a single login from another client fills the place.
        server.write("readers.json", "[{'login':'anna@example.org','password':'anna-pass','name':'Anna',"
                + "'activated':true,'maxDevices':1}]");
        server.write("paks.json", "[{'code':'ONE','password':'pw','maxDevices':1}]");
        server.start();
        Preferences.setServerUrl(server.url());
        accounts = openAccounts();
    }

    /** The limit's dialog, its OK, and the devices screen it opens, once its list has loaded. */
    private Activity openDevicesFromLimit(String message) throws InterruptedException {
        // Fails early if the limit's dialog did not appear.
        assertEquals(message, dialogMessage());
        clickDialogButton(accounts.getString(R.string.ok));
        // Robolectric records the intent started by OK instead of opening it, so it is started by
        // hand.
        Intent intent = shadowOf(accounts).getNextStartedActivity();
        assertEquals(GadgetsActivity.class.getName(), intent.getComponent().getClassName());
        Activity devices = start(intent);
        // The result view is shown only once the device list has loaded.
        waitFor(() -> devices.findViewById(R.id.gadget_result_view).isShown());
        return devices;
    }

    /** The one device listed is the other one; removing it empties the list. */
    private void removeTheOtherDevice(Activity devices) throws InterruptedException {
        ListView list = devices.findViewById(R.id.gadget_list);
        // Exactly one entry: the device of the "other" client, which holds the only place.
        assertEquals(1, list.getChildCount());
        assertEquals("Device other (Android 14)",
                ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.device_disassociate).performClick();
        assertEquals(devices.getString(R.string.gadget_account_msg_confirm), dialogMessage());
        clickDialogButton(devices.getString(R.string.button_text_yes));
        // Waits for the adapter, which empties once the removal has gone through.
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void pakDeviceLimitLeadsToItsDevicesAndRemovingOneFreesThePlace() throws Exception {
        // Another client takes the single place first, so the app's activation meets the limit.
        server.client("other").loginPak("ONE", "pw");
        activate(accounts, "ONE", "pw");
        Activity devices = openDevicesFromLimit(accounts.getString(R.string.pak_login_error, "ONE"));
        removeTheOtherDevice(devices);

        // The second attempt succeeds now the place is free, and exactly one code is stored.
        activate(accounts, "ONE", "pw");
        assertEquals(accounts.getString(R.string.message_pak_added), dialogMessage());
        assertEquals(1, App.getDocumentStore().getPaks().size());
    }

    @Test
    public void readerDeviceLimitLeadsToItsDevicesAndRemovingOneFreesThePlace() throws Exception {
        // As with the code, another client fills the reader's one place first.
        server.client("other").loginReader("anna@example.org", "anna-pass");
        logIn(accounts, "anna@example.org", "anna-pass");
        Activity devices = openDevicesFromLimit(accounts.getString(R.string.reader_login_error));
        removeTheOtherDevice(devices);

        logIn(accounts, "anna@example.org", "anna-pass");
        assertTrue(accounts.findViewById(R.id.sct_logged_in_panel).isShown());
        assertTrue(App.getReaderAccount().isActive());
    }
}

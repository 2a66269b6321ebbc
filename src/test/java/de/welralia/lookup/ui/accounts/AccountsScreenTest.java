package de.welralia.lookup.ui.accounts;

import static de.welralia.lookup.ui.accounts.ScreenHelper.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import unnamed.Preferences;
import unnamed.StubServerFixture;

@RunWith(RobolectricTestRunner.class)
public class AccountsScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public StubServerFixture server = new StubServerFixture(folder);

    @Before
    public void setUp() throws Exception {
        server.write("readers.json", "[{'login':'anna@example.org','password':'anna-pass','email':'anna@example.org',"
                + "'name':'Anna','activated':true,'readerId':7}]");
        server.write("paks.json", "[{'code':'VALID','password':'pw','rights':[]},{'code':'BLOCKED','blocked':true},"
                + "{'code':'EXPIRED','expires':'2000-01-01'},{'code':'BOUND','reader':'bob@example.org'}]");
        server.start();
        Preferences.setServerUrl(server.url());
    }

    @Test
    public void activatePak() throws Exception {
        long t = System.currentTimeMillis();
        Activity accounts = openAccounts();
        System.out.println("OPEN " + (System.currentTimeMillis() - t));
        type(accounts, R.id.loginField, "VALID");
        type(accounts, R.id.passwordField, "pw");
        click(accounts, R.id.add_button);
        clickDialogButton(accounts.getString(R.string.btn_add));
        waitFor(() -> !App.getDataStore().getPaks().isEmpty());
        System.out.println("DIALOG " + dialogMessage());
        assertEquals(1, App.getDataStore().getPaks().size());
        android.widget.ListView list = accounts.findViewById(R.id.pakList);
        System.out.println("LIST " + list.getAdapter().getCount() + " children " + list.getChildCount());
    }
}

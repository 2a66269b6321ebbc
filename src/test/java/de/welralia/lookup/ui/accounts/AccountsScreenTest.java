package de.welralia.lookup.ui.accounts;

import static de.welralia.lookup.ui.accounts.ScreenHelper.activate;
import static de.welralia.lookup.ui.accounts.ScreenHelper.click;
import static de.welralia.lookup.ui.accounts.ScreenHelper.clickDialogButton;
import static de.welralia.lookup.ui.accounts.ScreenHelper.closeDialog;
import static de.welralia.lookup.ui.accounts.ScreenHelper.dialogMessage;
import static de.welralia.lookup.ui.accounts.ScreenHelper.find;
import static de.welralia.lookup.ui.accounts.ScreenHelper.logIn;
import static de.welralia.lookup.ui.accounts.ScreenHelper.openAccounts;
import static de.welralia.lookup.ui.accounts.ScreenHelper.text;
import static de.welralia.lookup.ui.accounts.ScreenHelper.type;
import static de.welralia.lookup.ui.accounts.ScreenHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Pak;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.base.BaseActivity;
import de.welralia.lookup.ui.fragment.reader.AccountsReaderFragment;
import signin.SocialSignIn;
import signin.WebSignIn;
import unnamed.ErrorMessageHelper;
import unnamed.Preferences;
import unnamed.StubServerFixture;

/**
 * The accounts screen, opened from the library's account button, against the server replacement:
 * the reader account, sign-in through providers, licence codes and the server's error messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsScreenTest {

    /**
     * The fixture is built on the temporary folder above and keeps the files written in setUp
     * there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public StubServerFixture server = new StubServerFixture(folder);

    private Activity accounts;

    @Before
    public void setUp() throws Exception {
        server.write("readers.json", "[{'login':'anna@example.org','password':'anna-pass',"
                + "'email':'anna@example.org','name':'Anna','activated':true,'readerId':7}]");
        // Each code covers one outcome checked below: accepted, blocked, expired, and bound to
        // another reader.
        server.write("paks.json", "[{'code':'VALID','password':'pw'},{'code':'BLOCKED','password':'pw','blocked':true},"
                + "{'code':'EXPIRED','password':'pw','expires':'2000-01-01'},"
                + "{'code':'BOUND','password':'pw','reader':'bob@example.org'}]");
        // The server lists a single provider; the screen's list holds it together with the app's
        // own entries.
        server.write("providers.json", "[{'providerId':'example-id','name':'Example ID'}]");
        server.start();
        // Set before openAccounts, so every screen opened in the test talks to this server.
        Preferences.setServerUrl(server.url());
        accounts = openAccounts();
    }

    @After
    public void tearDown() {
        // Both sign-in helpers keep static state, and a user set in one test would otherwise sign
        // in the next.
        SocialSignIn.clear();
        WebSignIn.clear();
    }

    private String string(int id, Object... args) {
        return accounts.getString(id, args);
    }

    @Test
    public void readerLogsInWithItsPasswordAndOut() throws Exception {
        logIn(accounts, "anna@example.org", "wrong");
        assertEquals(string(R.string.reader_login_failed), dialogMessage());
        // A failed login keeps the form: the submit button stays visible.
        assertTrue(accounts.findViewById(R.id.sct_submit).isShown());

        logIn(accounts, "anna@example.org", "anna-pass");
        assertTrue(accounts.findViewById(R.id.sct_logged_in_panel).isShown());
        assertFalse(accounts.findViewById(R.id.sct_submit).isShown());
        assertEquals("anna@example.org", text(accounts, R.id.sct_user));

        // While logged in, this button asks whether to log out; Yes confirms.
        click(accounts, R.id.sct_social_nets);
        clickDialogButton(string(R.string.sct_btn_yes));
        waitFor(() -> dialogMessage() != null);
        assertEquals(string(R.string.message_logged_out), dialogMessage());
        assertTrue(accounts.findViewById(R.id.sct_submit).isShown());
        assertFalse(App.getReaderAccount().isActive());
    }

    @Test
    public void readerRegistersResetsAndChangesItsPassword() throws Exception {
        click(accounts, R.id.sct_tab_registration);
        type(accounts, R.id.sct_reg_email, "carl@example.org");
        type(accounts, R.id.sct_reg_password, "carl-pass");
        type(accounts, R.id.sct_reg_confirm, "carl-pass");
        click(accounts, R.id.sct_reg_submit);
        // A successful registration shows up as the emptied email field.
        waitFor(() -> text(accounts, R.id.sct_reg_email).isEmpty());
        assertEquals("", text(accounts, R.id.sct_reg_email));
        click(accounts, R.id.sct_tab_login);

        type(accounts, R.id.sct_user_name, "carl@example.org");
        // Dismissed first, because dialogMessage reads the latest dialog, and a still-open one
        // would end the next wait at once.
        closeDialog();
        click(accounts, R.id.sct_forgot_password);
        waitFor(() -> dialogMessage() != null);
        assertEquals(string(R.string.message_password_reset_sent, "carl@example.org"), dialogMessage());

        logIn(accounts, "carl@example.org", "carl-pass");
        type(accounts, R.id.sct_login_user_name, "carl@example.org");
        type(accounts, R.id.sct_login_password, "new-pass");
        type(accounts, R.id.sct_login_confirm, "new-pass");
        click(accounts, R.id.sct_register);
        // Waits for this exact text, since the dialog left by the login may still be showing.
        waitFor(() -> string(R.string.message_password_changed).equals(dialogMessage()));
        assertEquals(string(R.string.message_password_changed), dialogMessage());
        // After the change the password field is enabled again and emptied.
        assertTrue(accounts.findViewById(R.id.sct_login_password).isEnabled());
        assertEquals("", text(accounts, R.id.sct_login_password));
        // the server takes the new password
        assertNotNull(server.client("check").loginReader("carl@example.org", "new-pass"));
    }

    @Test
    public void providersFromTheServerSignInOnlyWhomTheStandInHandsBack() throws Exception {
        click(accounts, R.id.sct_advanced_options);
        RecyclerView providers = accounts.findViewById(R.id.sct_providers);
        waitFor(() -> find(providers, "Example ID") != null);
        // Four entries, of which only the last comes from the server; the test clicks it by
        // position, so getChildAt relies on all four being laid out.
        assertEquals(4, providers.getAdapter().getItemCount());

        // nobody set: the social network's stand-in cancels
        providers.getChildAt(0).performClick();
        waitFor(() -> dialogMessage() != null);
        assertEquals(string(R.string.sct_message_login_failed), dialogMessage());
        assertTrue(accounts.findViewById(R.id.sct_submit).isEnabled());
        assertFalse(App.getReaderAccount().isActive());
        // a web sign-in cancelled while nobody is signed in keeps the login form
        ((AccountsReaderFragment) ((BaseActivity) accounts).getSupportFragmentManager()
                .findFragmentByTag(AccountsReaderFragment.TAG)).onSocialLoginCancelled();
        assertTrue(accounts.findViewById(R.id.sct_submit).isShown());
        assertFalse(accounts.findViewById(R.id.sct_logged_in_panel).isShown());

        // The web sign-in for provider "example-id" hands back the reader from readers.json, whose
        // name then appears in the welcome message and the user field.
        WebSignIn.setUser("example-id", "anna@example.org", "anna-pass");
        providers.getChildAt(3).performClick();
        waitFor(() -> accounts.findViewById(R.id.sct_logged_in_panel).isShown());
        assertEquals(string(R.string.username_logged_message, "Anna"), dialogMessage());
        assertEquals("Anna", text(accounts, R.id.sct_user));
    }

    @Test
    public void pakIsActivatedListedAndRemoved() throws Exception {
        activate(accounts, "VALID", "pw");
        assertEquals(string(R.string.message_pak_added), dialogMessage());
        ViewGroup list = accounts.findViewById(R.id.pakList);
        assertTrue(list.isShown());
        View row = list.getChildAt(0);
        assertEquals("VALID", ((TextView) row.findViewById(R.id.label_login)).getText().toString());
        // An activated code's row is enabled and shows the switch used to remove it.
        assertTrue(row.findViewById(R.id.row_header).isEnabled());
        assertTrue(row.findViewById(R.id.switch_row_container).isShown());

        row.findViewById(R.id.switch_row_container).performClick();
        assertEquals(string(R.string.message_really_rm_account, "VALID"), dialogMessage());
        clickDialogButton(string(R.string.btn_remove));
        // Removing the only code hides the whole list.
        waitFor(() -> !accounts.findViewById(R.id.list_container).isShown());
        assertFalse(accounts.findViewById(R.id.list_container).isShown());
        assertTrue(App.getDocumentStore().getPaks().isEmpty());
    }

    @Test
    public void refusedPaksShowTheirMessages() throws Exception {
        activate(accounts, "BLOCKED", "pw");
        assertEquals(string(R.string.error_pak_is_blocked, "BLOCKED"), dialogMessage());
        activate(accounts, "EXPIRED", "pw");
        assertEquals(string(R.string.exception_actially_date_problem_for_readrights, "EXPIRED"), dialogMessage());
        activate(accounts, "BOUND", "pw");
        assertEquals(string(R.string.pak_is_bound_to_other_account, "BOUND"), dialogMessage());
        // None of the refused codes was stored, so the list stays hidden.
        assertFalse(accounts.findViewById(R.id.list_container).isShown());
    }

    @Test
    public void eachServerErrorCodeShowsItsMessage() throws Exception {
        activate(accounts, "NO-SUCH-CODE", "pw");
        assertEquals(string(R.string.error_pak_not_exists, "NO-SUCH-CODE"), dialogMessage());
        activate(accounts, "VALID", "wrong");
        assertEquals(string(R.string.error_wrong_credentials, "VALID"), dialogMessage());

        // every code ErrorMessageHelper knows, as the screen gets it for a refused code
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/unnamed/ErrorMessageHelper.java")));
        // Collects every literal that ErrorMessageHelper compares with equalsIgnoreCase; the
        // relative path needs the module root as working directory.
        Matcher codes = Pattern.compile("errorCode\\.equalsIgnoreCase\\(\"([^\"]+)\"\\)").matcher(source);
        int count = 0;
        while (codes.find()) {
            String code = codes.group(1);
            // Reader-login codes, the device limit and the bound code are left out; other tests
            // check their messages.
            if (ErrorMessageHelper.isReaderLoginErrorCode(code) || code.equals("limit.of.mac.was.exceeded")
                    || code.equals("pak.is.bound.to.other.reader.account")) {
                continue;
            }
            // The code's login fills the placeholder of each message.
            Pak pak = new Pak();
            pak.setLogin("CODE-1");
            ((BaseActivity) accounts).onPakError(pak, code);
            String message = dialogMessage();
            // Each known code must give its own text: neither the error_code_20003 message nor the
            // raw code; the code labels a failure.
            assertNotEquals(code, string(R.string.error_code_20003, "CODE-1"), message);
            assertNotEquals(code, code, message);
            count++;
        }
        // Guards the regex: if the source stopped matching, the loop would check nothing and still
        // pass.
        assertTrue(count > 70);
    }

    @Test
    public void offlineLoginEmptyPasswordAndAPakAlreadyInTheList() throws Exception {
        // An empty password is refused with an input message instead of the server's reply.
        activate(accounts, "VALID", "");
        assertEquals(string(R.string.errormessage_invalid_input_data), dialogMessage());
        logIn(accounts, "anna@example.org", "");
        assertEquals(string(R.string.sct_message_empty_login_or_pass), dialogMessage());
        activate(accounts, "VALID", "pw");
        // The same code in lower case is refused as already in the list.
        activate(accounts, "valid", "pw");
        // the screen names the code "pak.already.activated", whose message wins
        assertEquals(string(R.string.error_pak_already_activated), dialogMessage());

        ConnectivityManager connectivity = (ConnectivityManager) accounts.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the app sees itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        logIn(accounts, "anna@example.org", "anna-pass");
        // both forms name the code "offline", whose message wins
        assertEquals(string(R.string.error_offline), dialogMessage());
        activate(accounts, "BLOCKED", "pw");
        assertEquals(string(R.string.error_offline), dialogMessage());
        // The offline login attempt leaves no active reader account.
        assertFalse(App.getReaderAccount().isActive());
    }
}

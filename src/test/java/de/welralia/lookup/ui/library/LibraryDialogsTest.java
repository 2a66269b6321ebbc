package de.welralia.lookup.ui.library;

import static de.welralia.lookup.ui.library.LibraryTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.softproduct.mylbw.model.Version;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.AccountsActivity;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.fragment.NewsFragment;
import de.welralia.lookup.ui.fragment.UserSettingsFragment;
import de.welralia.lookup.ui.fragment.printshop.PrintShopDialog;
import stubserver.StubServer;
import unnamed.Preferences;

/**
 * The library's dialogs (versions, purchase, print shop) and its login state, news, settings and accounts
 * entries, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryDialogsTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private static Version version(long versionId) {
        return App.getDocumentStore().getVersion(versionId);
    }

    /**
     * Returns the row of the versions dialog whose text contains the edition. Fails with all the
     * dialog's texts if none does.
     */
    private static View versionRow(View dialog, String edition) {
        for (View row : rows(dialog, R.id.versionList)) {
            if (texts(row).contains(edition)) {
                return row;
            }
        }
        throw new AssertionError(edition + " not in " + texts(dialog));
    }

    /** The versions of a document with two editions: buy the newer (trial) one, download the owned one. */
    @Test
    public void versionsDialogOffersPurchaseAndDownload() throws Exception {
        server = startServerWithTwoEditions("DEMO-0001");
        LibraryActivity library = launch();
        // The more action opens the versions dialog of the document.
        clickInRow(library, "Grundlagen", R.id.more_action_icon);
        View dialog = latestDialog().getWindow().getDecorView();
        assertEquals(2, rows(dialog, R.id.versionList).size());
        View newer = versionRow(dialog, "2025");
        // The owned 2024 edition offers no purchase.
        assertFalse(visible(versionRow(dialog, "2024").findViewById(R.id.version_buy_button)));

        newer.findViewById(R.id.version_buy_button).performClick();
        settle();
        View purchase = latestDialog().getWindow().getDecorView();
        // The offers load after the dialog opens, so the test waits for both rows.
        waitFor(() -> rows(purchase, R.id.recyclerView).size() == 2);
        assertTrue(texts(purchase), texts(purchase).contains("3. Auflage 2025"));
        assertTrue(texts(purchase).contains("Handbuch Hygiene (Vollversion)"));

        // closing the purchase brings the versions back
        purchase.findViewById(R.id.purchaseCloseButton).performClick();
        settle();
        // The versions dialog is the latest dialog again once the purchase closes.
        versionRow(latestDialog().getWindow().getDecorView(), "2024").findViewById(R.id.version_download_button).performClick();
        settle();
        // Starting a download closes the versions dialog.
        assertNull(library.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_TAG"));
        waitFor(() -> version(101).isDownloaded());
    }

    /** The purchase dialog lists the offer of the version; the billing takes no payment and it says so. */
    @Test
    public void purchaseDialogSaysWhenThePurchaseIsUnpaid() throws Exception {
        server = startServer("DEMO-0001");
        LibraryActivity library = launch();
        // The shop action of the trial version 201 opens its purchase dialog.
        clickInRow(library, "Hygiene", R.id.shop_action_icon);
        View dialog = latestDialog().getWindow().getDecorView();
        waitFor(() -> rows(dialog, R.id.recyclerView).size() == 2);
        List<View> rows = rows(dialog, R.id.recyclerView);
        assertTrue(texts(rows.get(0)), texts(rows.get(0)).contains("Handbuch Hygiene"));
        assertTrue(texts(rows.get(1)), texts(rows.get(1)).contains("Handbuch Hygiene (Vollversion)"));
        assertFalse(visible(dialog.findViewById(R.id.statusText)));

        // Buys the second offer, the full version.
        rows.get(1).findViewById(R.id.tw_button).performClick();
        settle();
        TextView status = dialog.findViewById(R.id.statusText);
        assertTrue(visible(status));
        assertEquals("Status: unpaid", status.getText().toString());
        // An unpaid purchase gives no ownership.
        assertFalse(version(201).isOwner());
    }

    /**
     * Two print-shop editions open the chooser, its entry the print-shop dialog with the price, whose
     * button opens the pay link. (The row's print-shop icon is hidden: the library's adapter has showDetails false.)
     */
    @Test
    public void printShopShowsThePriceAndOpensThePayLink() throws Exception {
        server = startServerWithTwoEditions("DEMO-0001");
        LibraryActivity library = launch();
        // Registers an activity for http VIEW intents, so the pay link has a handler.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(library.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(library.getPackageManager()).addIntentFilterForActivity(browser, web);

        // With two print-shop editions this action opens the chooser, not the print-shop dialog.
        clickInRow(library, "Grundlagen", R.id.desk_action_button);
        View chooser = latestDialog().getWindow().getDecorView();
        View row = rows(chooser, R.id.versionList).get(0);
        assertTrue(visible(row.findViewById(R.id.version_print_shop_button)));
        row.findViewById(R.id.version_print_shop_button).performClick();
        waitFor(() -> dialogTexts().contains("Price:"));
        View dialog = latestDialog().getWindow().getDecorView();
        // [.,] accepts either decimal separator that the locale's number format may use.
        assertTrue(dialogTexts(), texts(dialog.findViewById(R.id.printShopPriceText)).matches("Price: EUR 24[.,]90\\|"));

        dialog.findViewById(R.id.downloadButton).performClick();
        // The print-shop dialog closes before the pay link is read.
        waitFor(() -> library.getSupportFragmentManager().findFragmentByTag("PrintShopDialog") == null);
        Intent pay = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // The pay link is the server URL with "/api" removed, followed by "/printshop/pay/10".
        // More may follow that prefix.
        assertTrue(pay.getDataString(), pay.getDataString().startsWith(Preferences.getServerUrl().replace("/api", "")
                + "/printshop/pay/10"));
    }

    /**
     * A pending login of a signed-in reader asks first: continue as guest (the library syncs) or sign
     * out; a pending login without a reader just switches to guest mode.
     */
    @Test
    public void pendingLoginAsksForGuestModeOrLogout() throws Exception {
        // No code is activated, so only the login decides what the library shows.
        server = startServer(null);
        App.getAuthManager().login("anna", "anna-pass");
        waitFor(() -> "anna".equals(App.getLoginStore().getUserName()));
        // Set before the launch, so the library asks at start.
        Preferences.setLoginPending(true);
        LibraryActivity library = launchUntilFirstSnapshot();
        assertTrue(dialogTexts(), dialogTexts().contains("The user anna is still signed in."));
        assertEquals("My account", ((TextView) actionBar(library, R.id.account)).getText().toString());
        clickInDialog("Continue as guest");
        assertTrue(Preferences.isGuestMode());
        waitFor(() -> !App.getDocumentStore().getAllDocuments().isEmpty());
        // In guest mode the first row after the sync is the Archiv header.
        assertEquals("Archiv|", screen(library).get(0));

        // Leaving guest mode makes the next launch ask again. Cancel there signs the reader out.
        Preferences.setGuestMode(false);
        library = Robolectric.buildActivity(LibraryActivity.class, library.getIntent()).setup().get();
        clickInDialog("Cancel");
        waitFor(() -> App.getLoginStore().getUserName() == null);
        assertTrue(dialogTexts(), dialogTexts().contains("You are signed out."));
        assertEquals("Sign in", ((TextView) actionBar(library, R.id.account)).getText().toString());

        // With no reader signed in, the pending login just switches to guest mode without asking.
        library = Robolectric.buildActivity(LibraryActivity.class, library.getIntent()).setup().get();
        settle();
        assertFalse(dialogTexts().contains("still signed in"));
        assertTrue(Preferences.isGuestMode());
    }

    /** The news button opens the news with an activated code (its count on the badge), else says why. */
    @Test
    public void newsButtonAndBadge() throws Exception {
        server = startServer(null);
        LibraryActivity library = launchUntilFirstSnapshot();
        // Without an activated code the badge stays hidden.
        assertFalse(visible(actionBar(library, R.id.pakCount)));
        actionBar(library, R.id.pakListSync).performClick();
        settle();
        assertTrue(dialogTexts().contains("News are available with an activated code."));
        clickInDialog("OK");

        App.getAuthManager().loginPak("DEMO-0001", null);
        // the server gives DEMO-0001 the news for all and the news of its version 101, in this run
        waitFor(() -> "2".equals(((TextView) actionBar(library, R.id.pakCount)).getText().toString()));
        assertTrue(visible(actionBar(library, R.id.pakCount)));
        actionBar(library, R.id.pakListSync).performClick();
        settle();
        assertNotNull(library.getSupportFragmentManager().findFragmentByTag(NewsFragment.TAG));
    }

    /** The user settings dialog changes the language; the account entry opens the accounts screen. */
    @Test
    public void userSettingsAndAccounts() throws Exception {
        server = startServer("DEMO-0001");
        LibraryActivity library = launch();
        actionBar(library, R.id.userSettings).performClick();
        settle();
        assertTrue(library.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_TAG") instanceof UserSettingsFragment);
        assertTrue(dialogTexts(), dialogTexts().contains("Deutsch"));
        // Position 2 of the language list sets "de".
        shadowOf(((AlertDialog) latestDialog()).getListView()).performItemClick(2);
        settle();
        assertEquals("de", Preferences.getLanguage());

        actionBar(library, R.id.account).performClick();
        // The account entry starts the accounts screen, which must stay open.
        AccountsActivity accounts = start(library, AccountsActivity.class);
        assertFalse(accounts.isFinishing());
    }
}

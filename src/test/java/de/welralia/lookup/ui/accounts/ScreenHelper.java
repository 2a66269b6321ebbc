package de.welralia.lookup.ui.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.LibraryActivity;

/** Opens the screens as the app opens them, waits for background work, reads and clicks dialogs. */
final class ScreenHelper {

    private ScreenHelper() {
    }

    /** Lets the app's background work end while the main looper runs. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds at most; the wait never fails on its own, so callers assert the condition
        // afterwards.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 100 ms and sleeps 20 ms of real time, so
            // background threads progress and their posted results get run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Runs whatever the last background step posted before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The library screen, then its account button: the accounts screen. */
    static Activity openAccounts() {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        library.getSafeActionBar().getCustomView().findViewById(R.id.account).performClick();
        // Robolectric only records the started intent, so the accounts screen is built from it.
        return start(shadowOf(library).getNextStartedActivity());
    }

    static Activity start(Intent intent) {
        try {
            // The intent goes along so the activity gets its extras.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The message of the dialog shown last, or null. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog counts, and a dismissed one reads as null, so waits see a new
        // message only after the old dialog is closed.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Closes the dialog shown last, as the reader does before going on. */
    static void closeDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks the button with this text on the dialog shown last. */
    static void clickDialogButton(String text) {
        // Looks for the button by its text anywhere in the dialog's window.
        View button = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no button " + text + " on " + dialogMessage());
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        // contentEquals also matches styled text, which is not a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth first; the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Signs in on the accounts screen's reader form; waits for a message or the logged-in panel. */
    static void logIn(Activity accounts, String login, String password) throws InterruptedException {
        // Closed first, so a stale dialog cannot end the wait below.
        closeDialog();
        type(accounts, R.id.sct_user_name, login);
        type(accounts, R.id.sct_pass_field, password);
        click(accounts, R.id.sct_submit);
        waitFor(() -> dialogMessage() != null || accounts.findViewById(R.id.sct_logged_in_panel).isShown());
    }

    /** Types a code into the licence-code form and adds it, past the reader-PAK warning. */
    static void activate(Activity accounts, String code, String password) throws InterruptedException {
        closeDialog();
        type(accounts, R.id.loginField, code);
        type(accounts, R.id.passwordField, password);
        click(accounts, R.id.add_button);
        // The warning appears only in some states; Add is clicked only when it is the dialog
        // showing.
        if (accounts.getString(R.string.warning_reader_pak).equals(dialogMessage())) {
            clickDialogButton(accounts.getString(R.string.btn_add));
        }
        // The add button serves as a sign of completion: the wait ends once it is enabled again.
        waitFor(() -> accounts.findViewById(R.id.add_button).isEnabled());
    }

    static void type(Activity activity, int fieldId, String text) {
        ((TextView) activity.findViewById(fieldId)).setText(text);
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        // Runs the work the click posted before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

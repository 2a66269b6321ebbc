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
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The library screen, then its account button: the accounts screen. */
    static Activity openAccounts() {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        library.getSafeActionBar().getCustomView().findViewById(R.id.account).performClick();
        return start(shadowOf(library).getNextStartedActivity());
    }

    static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The message of the dialog shown last, or null. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Clicks the button with this text on the dialog shown last. */
    static void clickDialogButton(String text) {
        View button = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no button " + text + " on " + dialogMessage());
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isClickable()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void type(Activity activity, int fieldId, String text) {
        ((TextView) activity.findViewById(fieldId)).setText(text);
    }

    static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

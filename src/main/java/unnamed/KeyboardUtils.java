package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Soft keyboard, screen size and text view helpers.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags of 0 hide the keyboard however it was opened.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard of the focused view, or of the window when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        hideKeyboard(activity, view);
    }

    /**
     * Shows the keyboard for the focused view; the caller requests focus first.
     */
    public static void showKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null)
            return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request the system may decline.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only an activity's window can tell; any other context gives false.
     */
    public static boolean isKeyboardVisible(Context context) {
        if (!(context instanceof Activity))
            return false;
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(((Activity) context).getWindow().getDecorView());
        // Insets are null while the view isn't attached; that counts as hidden.
        return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
    }

    public static boolean hasHardwareKeyboard(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Both must hold: the device has keys, and they are not hidden away.
        return config.keyboard != Configuration.KEYBOARD_NOKEYS
                && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    public static int getScreenWidth(Activity activity) {
        // The full display width in pixels, including parts the window may not get (see
        // getAvailableWidth).
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The width the app's window gets, without system bars or cutouts at the sides.
     */
    public static int getAvailableWidth(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        // Converts dp to px: 411 dp at density 2.625 is 1078.875, which rounds to 1079 px.
        return Math.round(config.screenWidthDp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The theme's action bar height.
     */
    public static int getActionBarHeight(Activity activity) {
        TypedValue value = new TypedValue();
        if (!activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true))
            return 0;
        // The attribute is a dimension; it is converted to whole pixels for this display.
        return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
    }

    /**
     * Sets the text and hides the view when there is none.
     */
    public static void setText(TextView view, CharSequence text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so an empty label takes no space. Null counts as empty.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * TextWatcher with empty methods; override what is needed.
     */
    public abstract static class TextWatcherAdapter implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}

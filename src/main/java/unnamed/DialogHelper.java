/*
 * Static shortcuts that build and show alert dialogs through AlertBuilder. Most use a fixed info
 * title and a single close button; they differ in the message source: a fixed string resource, a
 * caller's resource id, or raw text. The purchase variants share one builder method, and the
 * confirm dialog passes the caller's listener to its positive button. Every call creates and shows
 * a new dialog, so nothing is kept between calls.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;

public class DialogHelper {

    public static void showDefaultDialog(Context context) {
        new AlertBuilder(context)
                .setTitle(R.string.dialog_header_info_3)
                .setMessage(R.string.dialog_text_exception_default_3)
                .setPositiveButton(R.string.dialog_action_close_3, R.drawable.outline_done_24, null)
                .create().show();
    }

    public static void showResourceDialog(Context context, @StringRes int resId) {
        new AlertBuilder(context)
                .setTitle(R.string.dialog_header_info_3)
                .setMessage(resId)
                .setPositiveButton(R.string.dialog_action_close_3, R.drawable.outline_done_24, null)
                .create().show();
    }

    public static void showTextDialog(Context context, String text) {
        new AlertBuilder(context)
                .setTitle(R.string.dialog_header_info_3)
                .setMessage(text)
                .setPositiveButton(R.string.dialog_action_close_3, R.drawable.outline_done_24, null)
                .create().show();
    }

    /**
     * A non-null versionId shows the no-access message with a buy button for that version and a
     * second button without a listener. A null versionId shows the disabled-function message with
     * only an OK button.
     */
    private static void buildPurchaseDialog(@NonNull FragmentActivity activity, @Nullable Long versionId) {
        AlertBuilder alertBuilder = new AlertBuilder(activity)
                .setTitle(R.string.dialog_header_info_3);
        if (versionId != null) {
            alertBuilder.setMessage(R.string.dialog_text_error_no_access_3)
                    .setPositiveButtonWithExtra(R.string.dialog_action_buy_3, R.drawable.outline_buy_24, R.drawable.ui_elevation_drop_shadow_small, v -> openPurchaseVersion(versionId, activity, v))
                    .setNegativeButton(R.string.dialog_action_empty_list_3, R.drawable.outline_done_24, null);
        } else {
            alertBuilder.setMessage(R.string.alert_disabled_function_2)
                    .setPositiveButton(android.R.string.ok, R.drawable.outline_done_24, null);
        }
        alertBuilder.create().show();
    }

    /**
     * Opens the purchase sheet for the version as a dialog fragment under
     * PurchaseVersionFragment.TAG. It needs the FragmentActivity's support fragment manager, so
     * the purchase dialogs cannot take a plain Context.
     */
    private static void openPurchaseVersion(@NonNull Long versionId, @NonNull FragmentActivity activity, View v) {
        PurchaseVersionFragment.newInstance(versionId)
                .show(activity.getSupportFragmentManager(), PurchaseVersionFragment.TAG);
    }

    /**
     * Shows the generic disabled-function dialog with no buy option.
     */
    public static void showPurchaseDialog(@NonNull FragmentActivity activity) {
        buildPurchaseDialog(activity, null);
    }

    /**
     * Shows the buy dialog for a given version.
     */
    public static void showPurchaseDialogForId(@NonNull FragmentActivity activity, @NonNull Long versionId) {
        buildPurchaseDialog(activity, versionId);
    }

    public static void showNoPreferencesDialog(Context context) {
        new AlertBuilder(context)
                .setTitle(R.string.dialog_header_error_3)
                .setMessage(R.string.dialog_text_error_no_preferences_3)
                .setPositiveButton(R.string.dialog_action_close_3, R.drawable.outline_done_24, null)
                .create().show();
    }

    /**
     * Only the positive button gets the caller's listener; the negative button gets none, so the
     * listener's work runs on positive-button taps only.
     */
    public static void showConfirmDialog(Context context, @StringRes int messageResId, View.OnClickListener listener) {
        new AlertBuilder(context)
                .setTitle(R.string.dialog_header_info_3)
                .setMessage(messageResId)
                .setPositiveButton(R.string.dialog_action_close_3, R.drawable.outline_done_24, listener)
                .setNegativeButton(R.string.dialog_action_no_3, R.drawable.outline_block_24, null)
                .create().show();
    }

}

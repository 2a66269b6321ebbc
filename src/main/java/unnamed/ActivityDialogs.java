package unnamed;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;
import com.softproduct.mylbw.model.Pak;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.GadgetsActivity;

import java.util.List;

/**
 * The default reactions of an AccountEvents.AccountListener to the account events, for the
 * listeners that hand an event on to them (BaseActivity and the accounts fragments). The events
 * that BaseActivity hands on show their dialog on that activity; a fragment's events show nothing
 * (its host activity shows them), except the password results that only the reader fragment gets.
 */
public final class ActivityDialogs {

    /**
     * Static methods only; never instantiated.
     */
    private ActivityDialogs() {
    }

    // ---- PAKs ----

    public static void showPakError(AccountEvents.AccountListener listener, String login, ApiException error) {
        // login fills the format argument of the fallback message.
        showError(listener, error, R.string.error_code_20003, login);
    }

    /**
     * Does nothing; showPakRecovered is the variant that opens a dialog.
     */
    public static void onPakRecovered(AccountEvents.AccountListener listener, ApiException error) {
    }

    public static void showPakRecovered(AccountEvents.AccountListener listener, ApiException error) {
        showError(listener, error, -1);
    }

    public static void onPaksReceived(AccountEvents.AccountListener listener, List<?> paks) {
    }

    public static void onPakListForDialog(AccountEvents.AccountListener listener, String login, List<?> paks) {
    }

    public static void onReaderPaksUpdated(AccountEvents.AccountListener listener, List<?> paks) {
    }

    public static void onPakChanged(AccountEvents.AccountListener listener, Pak pak, boolean selected) {
    }

    public static void onPakToggled(AccountEvents.AccountListener listener, Pak pak, boolean selected) {
    }

    public static void onPakSelected(AccountEvents.AccountListener listener, Pak pak, String login) {
    }

    public static void onPakError(AccountEvents.AccountListener listener, ApiException error) {
    }

    // ---- devices ----

    public static void showPakList(AccountEvents.AccountListener listener, List<?> gadgets) {
    }

    public static void showPakListDialog(AccountEvents.AccountListener listener, List<?> gadgets) {
    }

    public static void showPakListDialog(AccountEvents.AccountListener listener, String login, List<?> gadgets) {
    }

    public static void showPakListDialogWithTitle(AccountEvents.AccountListener listener, String login,
                                                  List<?> gadgets) {
    }

    public static void showServerError(AccountEvents.AccountListener listener, String login, String message,
                                       ApiException error) {
    }

    public static void showLoginFailure(AccountEvents.AccountListener listener, String login, String message,
                                        ApiException error) {
        // Same message as showLoginCodeError, with login as its format argument; the message
        // parameter is not shown.
        showError(listener, error, R.string.login_error, login);
    }

    public static void showRetryDialog(AccountEvents.AccountListener listener, String login, ApiException error) {
    }

    public static void showLoginCodeError(AccountEvents.AccountListener listener, String login, ApiException error) {
        showError(listener, error, R.string.login_error, login);
    }

    // ---- reader account ----

    public static void onReaderLoggedIn(AccountEvents.AccountListener listener) {
    }

    public static void onLogout(AccountEvents.AccountListener listener) {
    }

    public static void showLogoutDialog(AccountEvents.AccountListener listener) {
        // Opens only when screen() yields an activity, i.e. for a listener that is an activity
        // other than GadgetsActivity.
        showText(screen(listener), R.string.dialog_title_info, R.string.message_logged_out);
    }

    public static void onReaderLoginDto(AccountEvents.AccountListener listener, ApiException error,
                                        ReaderLoginDTO credential) {
    }

    public static void showReaderLoginDto(AccountEvents.AccountListener listener, ApiException error,
                                          ReaderLoginDTO credential) {
        showError(listener, error, R.string.reader_login_failed);
    }

    public static void onReaderError(AccountEvents.AccountListener listener, String login, ApiException error) {
    }

    public static void onNoAccount(AccountEvents.AccountListener listener) {
    }

    public static void onLoginError(AccountEvents.AccountListener listener, ApiException error) {
    }

    public static void onCredentialsSaved(AccountEvents.AccountListener listener, String login, String password) {
        // Opens only for a listener that is a fragment attached to an activity; an activity
        // listener shows nothing here.
        showText(activityOf(listener), R.string.dialog_title_info, R.string.message_password_changed);
    }

    public static void onCredentialsChanged(AccountEvents.AccountListener listener, String login,
                                            String newPassword) {
        // login fills the message's format argument.
        showText(activityOf(listener), R.string.dialog_title_info, R.string.message_password_reset_sent, login);
    }

    // ---- sign-in through providers ----

    public static void onProviderLogin(AccountEvents.AccountListener listener, String login,
                                       ReaderLoginProvider provider) {
    }

    public static void showProviderLogin(AccountEvents.AccountListener listener, String login,
                                         ReaderLoginProvider provider) {
        Activity activity = screen(listener);
        // screen() yields null for fragments and GadgetsActivity; then nothing is shown.
        if (activity != null) {
            // The signed-in reader is named by user name instead of login when one is set.
            showText(activity, R.string.dialog_title_confirmation, R.string.username_logged_message,
                    AccountEvents.getDisplayName(login, activity));
        }
    }

    public static void onSocialLoginResult(AccountEvents.AccountListener listener, SocialNet socialNet,
                                           boolean success) {
    }

    public static void showSocialLoginResult(AccountEvents.AccountListener listener, SocialNet socialNet,
                                             boolean success) {
        // a success is told by showProviderLogin
        if (!success) {
            // Only failures open a dialog.
            showText(screen(listener), R.string.title_error, R.string.sct_message_login_failed);
        }
    }

    public static void onSocialAuthFailed(AccountEvents.AccountListener listener, String login, String message) {
    }

    public static void onSocialLoginFailed(AccountEvents.AccountListener listener, String authUrl,
                                           String providerId, ApiException error) {
    }

    public static void onSocialLinkResult(AccountEvents.AccountListener listener, String data) {
    }

    public static void onSocialError(AccountEvents.AccountListener listener, ApiException error) {
    }

    public static void onProviderError(AccountEvents.AccountListener listener, String providerId,
                                       ApiException error) {
    }

    public static void onProvidersLoaded(AccountEvents.AccountListener listener, List<?> providers) {
    }

    public static void onAuthUrlReceived(AccountEvents.AccountListener listener, String authUrl,
                                         String absoluteUrl) {
    }

    public static void onKeysReceived(AccountEvents.AccountListener listener, String login, String[] providers) {
    }

    // ---- general ----

    public static void showLibraryError(AccountEvents.AccountListener listener, ApiException error) {
    }

    public static void showDocumentError(AccountEvents.AccountListener listener, ApiException error) {
    }

    public static void showNetworkError(AccountEvents.AccountListener listener, ApiException error) {
        showError(listener, error, R.string.sct_network_error);
    }

    public static void showAuthError(AccountEvents.AccountListener listener, ApiException error) {
        showError(listener, error, R.string.sct_message_login_failed);
    }

    public static void showPasswordError(AccountEvents.AccountListener listener, ApiException error) {
        showError(listener, error, R.string.error_wrong_credentials);
    }

    public static void showLimitError(AccountEvents.AccountListener listener, ApiException error) {
        showError(listener, error, R.string.error_limit_of_mac_was_exceeded);
    }

    public static void showRetryPrompt(AccountEvents.AccountListener listener, ApiException error) {
        showError(listener, error, R.string.error_server_not_available);
    }

    public static void showInfoMessage(AccountEvents.AccountListener listener, String message) {
        // The message is shown as given, with no resource lookup or formatting.
        showText(screen(listener), R.string.dialog_title_info, message);
    }

    public static void showAccountMessage(AccountEvents.AccountListener listener, String message) {
        showText(screen(listener), R.string.dialog_title_info, message);
    }

    public static void onSessionEnded(AccountEvents.AccountListener listener) {
    }

    public static void onNotified(AccountEvents.AccountListener listener, String message) {
    }

    public static void onAutoSyncChanged(AccountEvents.AccountListener listener, boolean enabled) {
    }

    public static void showOperationResult(AccountEvents.AccountListener listener, boolean success) {
    }

    public static void onOfflineChanged(AccountEvents.AccountListener listener, boolean isOffline) {
    }

    /**
     * The screen that shows an event's dialog: the listener when it is an activity. A fragment's
     * events are shown by its host activity, and GadgetsActivity shows its own device lists and
     * errors.
     */
    private static Activity screen(AccountEvents.AccountListener listener) {
        // GadgetsActivity is an activity too but is left out; fragments and other listeners give
        // null, which turns every dialog here into a no-op for them.
        return listener instanceof Activity && !(listener instanceof GadgetsActivity) ? (Activity) listener : null;
    }

    /** The activity of a listener that is a fragment (for the events only the fragment gets). */
    private static Activity activityOf(AccountEvents.AccountListener listener) {
        // getActivity() is null for a fragment not attached, and then nothing is shown.
        return listener instanceof Fragment ? ((Fragment) listener).getActivity() : null;
    }

    /** The server's message for the error code, else the message {@code fallbackId}. */
    private static void showError(AccountEvents.AccountListener listener, ApiException error, int fallbackId,
                                  Object... args) {
        Activity activity = screen(listener);
        // Without an activity the error shows no dialog at all.
        if (activity != null) {
            // fallbackId and its args are used when the server gives no message for the error
            // code.
            ErrorMessageHelper.showExceptionMessage(activity, error, fallbackId, args)
                    .setPositiveButton(R.string.ok, R.drawable.ic_ok, null).create().show();
        }
    }

    private static void showText(Activity activity, int titleId, int messageId, Object... args) {
        if (activity != null) {
            // The resource is resolved and formatted here, so both overloads end in the String
            // one.
            showText(activity, titleId, activity.getString(messageId, args));
        }
    }

    private static void showText(Activity activity, int titleId, String message) {
        if (activity != null) {
            new AlertBuilder(activity).setTitle(titleId).setMessage(message)
                    .setPositiveButton(R.string.ok, R.drawable.ic_ok, null).create().show();
        }
    }
}

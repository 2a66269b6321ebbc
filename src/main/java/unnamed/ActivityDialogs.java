package unnamed;

import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;
import com.softproduct.mylbw.model.Pak;

import java.util.List;

/**
 * The default reactions of an AccountEvents.AccountListener to the account events, for the
 * listeners that hand an event on to them (BaseActivity and the accounts fragments). They are the
 * interface's default bodies: they show nothing, so an event that a screen does not handle itself
 * adds no dialog over the one that its host activity shows.
 */
public final class ActivityDialogs {

    private ActivityDialogs() {
    }

    // ---- PAKs ----

    public static void showPakError(AccountEvents.AccountListener listener, String login, ApiException error) {
    }

    public static void onPakRecovered(AccountEvents.AccountListener listener, ApiException error) {
    }

    public static void showPakRecovered(AccountEvents.AccountListener listener, ApiException error) {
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
    }

    public static void showRetryDialog(AccountEvents.AccountListener listener, String login, ApiException error) {
    }

    public static void showLoginCodeError(AccountEvents.AccountListener listener, String login, ApiException error) {
    }

    // ---- reader account ----

    public static void onReaderLoggedIn(AccountEvents.AccountListener listener) {
    }

    public static void onLogout(AccountEvents.AccountListener listener) {
    }

    public static void showLogoutDialog(AccountEvents.AccountListener listener) {
    }

    public static void onReaderLoginDto(AccountEvents.AccountListener listener, ApiException error,
                                        ReaderLoginDTO credential) {
    }

    public static void showReaderLoginDto(AccountEvents.AccountListener listener, ApiException error,
                                          ReaderLoginDTO credential) {
    }

    public static void onReaderError(AccountEvents.AccountListener listener, String login, ApiException error) {
    }

    public static void onNoAccount(AccountEvents.AccountListener listener) {
    }

    public static void onLoginError(AccountEvents.AccountListener listener, ApiException error) {
    }

    public static void onCredentialsSaved(AccountEvents.AccountListener listener, String login, String password) {
    }

    public static void onCredentialsChanged(AccountEvents.AccountListener listener, String login,
                                            String newPassword) {
    }

    // ---- sign-in through providers ----

    public static void onProviderLogin(AccountEvents.AccountListener listener, String login,
                                       ReaderLoginProvider provider) {
    }

    public static void showProviderLogin(AccountEvents.AccountListener listener, String login,
                                         ReaderLoginProvider provider) {
    }

    public static void onSocialLoginResult(AccountEvents.AccountListener listener, SocialNet socialNet,
                                           boolean success) {
    }

    public static void showSocialLoginResult(AccountEvents.AccountListener listener, SocialNet socialNet,
                                             boolean success) {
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
    }

    public static void showAuthError(AccountEvents.AccountListener listener, ApiException error) {
    }

    public static void showPasswordError(AccountEvents.AccountListener listener, ApiException error) {
    }

    public static void showLimitError(AccountEvents.AccountListener listener, ApiException error) {
    }

    public static void showRetryPrompt(AccountEvents.AccountListener listener, ApiException error) {
    }

    public static void showInfoMessage(AccountEvents.AccountListener listener, String message) {
    }

    public static void showAccountMessage(AccountEvents.AccountListener listener, String message) {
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
}

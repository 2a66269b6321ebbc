package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.softproduct.mylbw.api.impl.dto.GadgetNameAndMac;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;
import com.softproduct.mylbw.model.Pak;
import com.softproduct.mylbw.model.ReaderProvider;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The account events: the listeners of the account manager and its pending requests (one
 * Credential per server call that runs). The manager itself is AuthManager; App hands out the one
 * instance under getAuthManager(), so every result reaches every listener. Listeners are called on the main thread.
 */
public class AccountEvents {

    /**
     * Account events. Each screen overrides the part it shows, so every method has an empty body.
     */
    public interface AccountListener {
        // ---- PAK (licence code) results ----
        default void onPakSynced(Pak pak, boolean silent) {
        }

        default void onPakError(Pak pak, String errorCode) {
        }

        default void onPakUpdated(Pak pak, boolean changed) {
        }

        default void showPakErrors(List<Pak> paks) {
        }

        default void showBoundPaks(List<Pak> paks) {
        }

        default void showPakError(String login, ApiException error) {
        }

        default void onPakRecovered(ApiException error) {
        }

        // ---- devices ----
        /** The devices of a reader account. */
        default void showPakList(List<GadgetNameAndMac> gadgets) {
        }

        /** The devices of the PAK {@code login}. */
        default void showPakListDialog(String login, List<GadgetNameAndMac> gadgets) {
        }

        default void showServerError(String login, String message, ApiException error) {
        }

        default void showRetryDialog(String login, ApiException error) {
        }

        // ---- reader account ----
        default void onReaderLoggedIn() {
        }

        default void onReaderLoggedOut() {
        }

        default void onReaderLoginResult(boolean success) {
        }

        default void onReaderLoginError(ApiException error, ReaderLoginDTO credential) {
        }

        default void onReaderLoginDto(ApiException error, ReaderLoginDTO credential) {
        }

        default void onLoginStateChanged(boolean isLoggedIn) {
        }

        default void onReaderReset() {
        }

        default void onLogout() {
        }

        default void onLogoutError(ApiException error) {
        }

        default void onRegistrationError(ApiException error) {
        }

        default void onRegisterError(ApiException error) {
        }

        default void onUpdateError(ApiException error) {
        }

        default void onCredentialsSaved(String login, String password) {
        }

        default void onCredentialsChanged(String login, String newPassword) {
        }

        default void showReaderError(String login, String errorCode) {
        }

        default void onReaderError(String login, ApiException error) {
        }

        default void showAccountsDialog(String login, String[] logins) {
        }

        default void onReaderPaksUpdated(List<Pak> paks) {
        }

        default void onPaksReceived(List<Pak> paks) {
        }

        default void onPakListForDialog(String login, List<Pak> paks) {
        }

        default void onPakChanged(Pak pak, boolean selected) {
        }

        default void onPakToggled(Pak pak, boolean selected) {
        }

        default void onPakSelected(Pak pak, String login) {
        }

        default void onPakError(ApiException error) {
        }

        default void onNoAccount() {
        }

        // ---- sign-in through providers ----
        default void onProviderLogin(String login, ReaderLoginProvider provider) {
        }

        default void onSocialLoginResult(SocialNet socialNet, boolean success) {
        }

        default void onSocialAuthFailed(String login, String message) {
        }

        default void onSocialNetChanged(SocialNet socialNet, boolean enabled) {
        }

        default void onSocialLoginFailed(String authUrl, String providerId, ApiException error) {
        }

        default void onSocialLoginCancelled() {
        }

        default void onSocialLinkResult(String data) {
        }

        default void onSocialError(ApiException error) {
        }

        default void onProviderError(String providerId, ApiException error) {
        }

        default void onProvidersLoaded(List<ReaderProvider> providers) {
        }

        default void onRabrsAuthRequired(String authUrl) {
        }

        default void onAuthUrlReceived(String authUrl, String absoluteUrl) {
        }

        default void onKeysReceived(String login, String[] providers) {
        }

        default void onAccountCreated(String login, String password, String provider) {
        }

        default void onDeleteAccountRequested(String provider) {
        }

        // ---- general ----
        default void showLoginError(String login, String errorCode) {
        }

        default void onLoginError(ApiException error) {
        }

        default void onGeneralError(ApiException error) {
        }

        default void showLibraryError(ApiException error) {
        }

        default void showDocumentError(ApiException error) {
        }

        default void showNetworkError(ApiException error) {
        }

        default void onNetworkError() {
        }

        default void showAuthError(ApiException error) {
        }

        default void showPasswordError(ApiException error) {
        }

        default void showLimitError(ApiException error) {
        }

        default void showRetryPrompt(ApiException error) {
        }

        default void showInfoMessage(String message) {
        }

        default void showAccountMessage(String message) {
        }

        default void onSessionEnded() {
        }

        default void onNotified(String message) {
        }

        default void onAutoSyncChanged(boolean enabled) {
        }

        default void onOfflineChanged(boolean isOffline) {
        }
    }

    /**
     * One pending request while its server call runs. login/password are the account of the
     * request; primary/secondary/tertiary are what the form sent (login, password, new password or
     * the device's ifv, per action).
     */
    public static class Credential {

        /**
         * The server call a request stands for; find always matches on it.
         */
        public enum CredentialAction {
            LOGIN,
            LOGOUT,
            PASSWORD_SAVING,
            SOCIAL_LOGIN,
            RABRS_AUTH,
            REGISTRATION,
            SOCIAL_REGISTRATION,
            LOADING_GADGETS,
            DISASSOCIATION
        }

        /**
         * Where a request comes from; find matches on it, or on either source when given null.
         */
        public enum CredentialSource {
            PAK,
            READER
        }

        public final CredentialAction action;
        public final CredentialSource source;
        /**
         * login and password always hold the same strings as primary and secondary, as the
         * constructor sets both pairs from the same arguments.
         */
        public final String login;
        public final String password;
        public final String primary;
        public final String secondary;
        public final String tertiary;
        public final SocialNet socialNet;

        /**
         * No argument is checked; any of them may be null. findAction matches on tertiary, so a
         * request to be found by device needs the ifv there.
         */
        public Credential(CredentialAction action, CredentialSource source, String primary, String secondary,
                          String tertiary, SocialNet socialNet) {
            this.action = action;
            this.source = source;
            this.login = primary;
            this.password = secondary;
            this.primary = primary;
            this.secondary = secondary;
            this.tertiary = tertiary;
            this.socialNet = socialNet;
        }
    }

    /**
     * The posted loop iterates a snapshot, so a listener may add or remove listeners, itself
     * included, during a round; one removed mid-round still gets that round's event.
     */
    private final List<AccountListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A plain list: every access locks on the list itself, as addRequest, removeRequest and find
     * do.
     */
    private final List<Credential> requests = new ArrayList<>();
    /**
     * Bound to the main looper, so listeners run on the main thread whatever thread notifies.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The name shown for an account login: the reader's user name for the signed-in reader. */
    public static String getDisplayName(String login, Context context) {
        // Requires App.getReaderAccount() to return an account, since it is dereferenced without a
        // check.
        ReaderAccount account = App.getReaderAccount();
        // A null login returns null; another login, or an empty user name, returns the login
        // unchanged. Example: login "r1" of the signed-in reader with user name "Reader One" gives
        // "Reader One".
        if (login != null && login.equals(account.getLogin()) && !TextUtils.isEmpty(account.getUserName())) {
            return account.getUserName();
        }
        return login;
    }

    public void addListener(AccountListener listener) {
        // A second add of the same listener is ignored, so each event reaches it once and one
        // removeListener drops it.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    /** Calls every listener on the main thread. */
    protected void notifyListeners(final Event event) {
        // Delivery is always deferred, even from the main thread, and runs in posting order. The
        // listeners are read when the task runs: one added in between gets the event, one removed
        // in between does not.
        mainHandler.post(() -> {
            for (AccountListener listener : listeners) {
                event.send(listener);
            }
        });
    }

    protected interface Event {
        void send(AccountListener listener);
    }

    // ---- pending requests ----

    protected Credential addRequest(Credential credential) {
        synchronized (requests) {
            // The same Credential may be added twice; removeRequest then drops only one copy.
            requests.add(credential);
        }
        return credential;
    }

    protected void removeRequest(Credential credential) {
        synchronized (requests) {
            // Credential does not override equals, so only the instance that addRequest returned
            // is removed.
            requests.remove(credential);
        }
    }

    /** The pending request of this action and source whose login (primary) is {@code login}, or any if null. */
    private Credential find(Credential.CredentialAction action, Credential.CredentialSource source, String login,
                            String tertiary) {
        synchronized (requests) {
            for (Credential credential : requests) {
                // A null source, login or tertiary matches any value; a non-null one must equal
                // the request's field, so a request with that field null never matches it.
                if (credential.action == action && (source == null || credential.source == source)
                        && (login == null || login.equals(credential.primary))
                        && (tertiary == null || tertiary.equals(credential.tertiary))) {
                    // The first match in insertion order wins, so of two pending requests alike
                    // the older is returned.
                    return credential;
                }
            }
        }
        return null;
    }

    public Credential findRequest(Credential.CredentialAction action, Credential.CredentialSource source) {
        return find(action, source, null, null);
    }

    public Credential findCredential(Credential.CredentialAction action, Credential.CredentialSource source,
                                     String login) {
        // A null or empty login finds nothing, rather than matching any request as in findRequest.
        return TextUtils.isEmpty(login) ? null : find(action, source, login, null);
    }

    /** The pending request of this action on the device {@code ifv}. */
    public Credential findAction(Credential.CredentialAction action, String ifv) {
        // A null ifv finds nothing; requests of either source match.
        return ifv == null ? null : find(action, null, null, ifv);
    }
}

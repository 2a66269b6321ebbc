package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.softproduct.mylbw.api.impl.dto.GadgetNameAndMac;
import com.softproduct.mylbw.api.impl.dto.Localization;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;
import com.softproduct.mylbw.model.Pak;
import com.softproduct.mylbw.model.ReaderProvider;

import de.welralia.lookup.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import signin.SocialSignIn;
import signin.WebSignIn;

/**
 * The account manager (App.getAuthManager()): reader account, PAKs (licence codes), devices and sign-in through providers.
 * Every call returns at once; the server call runs on one background thread, a Credential stays
 * pending meanwhile, and the result reaches the listeners on the main thread. The server decides
 * every licence rule; its error code is passed on as it is.
 */
public class AuthManager extends AccountEvents {

    private static final String TAG = "AuthManager";
    private static final String PAK_PASSWORDS = "pak_passwords";

    /**
     * One thread: server calls run one at a time in call order, so a logout queued after a login
     * sees the login's result.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ReaderAccount account;
    private final SharedPreferences pakPasswords;
    /** PAK logouts that could not reach the server; flush() sends them again. */
    private final List<Credential> deferredLogouts = new ArrayList<>();

    public AuthManager(Context context, ReaderAccount account) {
        this.account = account;
        this.pakPasswords = context.getSharedPreferences(PAK_PASSWORDS, Context.MODE_PRIVATE);
    }

    private static ApiClient api() {
        return App.getApiClient();
    }

    private static boolean isOffline(ApiException e) {
        // Only SERVER_NOT_AVAILABLE counts as offline; every other error code is final.
        return ApiClient.SERVER_NOT_AVAILABLE.equals(e.getMessage());
    }

    // ------------------------------------------------------------------ PAKs

    /** Activates the PAK {@code code} on this installation. */
    public void loginPak(final String code, final String password) {
        // The Credential is added before queuing, so it shows as pending at once. Every outcome
        // removes it.
        final Credential request = addRequest(new Credential(Credential.CredentialAction.LOGIN,
                Credential.CredentialSource.PAK, code, password, null, SocialNet.NONE));
        executor.execute(() -> {
            try {
                JSONObject json = api().loginPak(code, password);
                // The password is stored only after the server accepted the code. commit() writes
                // synchronously, here on the background thread.
                pakPasswords.edit().putString(code, password).commit();
                final Pak pak = toPak(json);
                putPak(pak);
                removeRequest(request);
                notifyListeners(l -> {
                    l.onPakSynced(pak, false);
                    l.onPakUpdated(pak, true);
                });
            } catch (ApiException e) {
                removeRequest(request);
                // The refused PAK carries the code, the password and the error code for the
                // listener.
                final Pak pak = toPak(code, password, e.getMessage());
                notifyListeners(l -> l.onPakError(pak, e.getMessage()));
            }
        });
    }

    /** Deactivates the PAK {@code code} on this installation. */
    public void logoutPak(final String code) {
        final Credential request = addRequest(new Credential(Credential.CredentialAction.LOGOUT,
                Credential.CredentialSource.PAK, code, pakPasswords.getString(code, null), null, SocialNet.NONE));
        executor.execute(() -> runPakLogout(request));
    }

    private void runPakLogout(Credential request) {
        final String code = request.login;
        try {
            try {
                api().logoutPak(code);
            } catch (ApiException e) {
                // not active here any more: nothing left to undo on the server
                if (!"pak.is.not.associated.with.installation".equals(e.getMessage())) {
                    throw e;
                }
            }
            removeRequest(request);
            // The local password and PAK are dropped only after the server confirmed, or reported
            // the PAK as no longer bound here.
            pakPasswords.edit().remove(code).commit();
            final Pak pak = removePak(code);
            notifyListeners(l -> l.onPakUpdated(pak, true));
            App.getLoginStore().startSync();
        } catch (ApiException e) {
            // Offline: the Credential stays pending and is queued for flush(). Other errors drop
            // it. The listener is told in both cases.
            if (isOffline(e)) {
                // stays pending until flush() reaches the server
                synchronized (deferredLogouts) {
                    deferredLogouts.add(request);
                }
            } else {
                removeRequest(request);
            }
            notifyListeners(l -> l.showPakError(code, e));
        }
    }

    /** Sends the PAK work that is still pending (logouts made while the server was out of reach). */
    public void flush() {
        final List<Credential> logouts;
        synchronized (deferredLogouts) {
            // Copied and cleared under the lock. A logout that is still offline is deferred again
            // by runPakLogout and waits for the next flush.
            logouts = new ArrayList<>(deferredLogouts);
            deferredLogouts.clear();
        }
        for (Credential request : logouts) {
            // Each logout is queued on the executor, in the order it was deferred.
            executor.execute(() -> runPakLogout(request));
        }
    }

    /**
     * The PAKs that a reader login would take along: those active here and not bound to a reader.
     */
    public List<Pak> getSelectedPaks() {
        List<Pak> selected = new ArrayList<>();
        for (Pak pak : App.getDocumentStore().getPaks()) {
            if (pak.isActivated() && !pak.isReader()) {
                selected.add(pak);
            }
        }
        return selected;
    }

    /** A PAK bound to another reader account can only come with that reader's login: say so. */
    public void handleBoundPak(final String login) {
        // No server call; this only informs the listeners.
        notifyListeners(l -> l.showReaderError(login, "pak.is.bound.to.other.reader.account"));
    }

    /** Reads the state of this installation's PAKs from the server into the store. Background thread only. */
    void refreshPaks() throws ApiException {
        // Replaces the whole stored PAK list with the server's list.
        JSONArray array = api().getPaks();
        List<Pak> paks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            paks.add(toPak(array.optJSONObject(i)));
        }
        App.getDocumentStore().setPaks(paks);
    }

    private void putPak(Pak pak) {
        List<Pak> paks = App.getDocumentStore().getPaks();
        for (int i = paks.size() - 1; i >= 0; i--) {
            // Logins match case-insensitively. Every copy is removed, then the new PAK is
            // appended, so it ends up last.
            if (paks.get(i).getLogin().equalsIgnoreCase(pak.getLogin())) {
                paks.remove(i);
            }
        }
        paks.add(pak);
        App.getDocumentStore().setPaks(paks);
    }

    private Pak removePak(String code) {
        List<Pak> paks = App.getDocumentStore().getPaks();
        Pak removed = null;
        for (int i = paks.size() - 1; i >= 0; i--) {
            // All matches are removed, and the first one listed is returned. With no match, a bare
            // PAK with just the code is returned.
            if (paks.get(i).getLogin().equalsIgnoreCase(code)) {
                removed = paks.remove(i);
            }
        }
        App.getDocumentStore().setPaks(paks);
        return removed != null ? removed : toPak(code, null, null);
    }

    // ------------------------------------------------------------------ devices

    public void loadPakGadgets(final String login, final String password) {
        final Credential request = addRequest(new Credential(Credential.CredentialAction.LOADING_GADGETS,
                Credential.CredentialSource.PAK, login, password, null, SocialNet.NONE));
        executor.execute(() -> {
            try {
                final List<GadgetNameAndMac> gadgets = toGadgets(api().getPakDevices(login, password));
                removeRequest(request);
                notifyListeners(l -> l.showPakListDialog(login, gadgets));
            } catch (ApiException e) {
                removeRequest(request);
                notifyListeners(l -> l.showPakError(login, e));
            }
        });
    }

    public void loadReaderGadgets(final String login, final String password, final ReaderLoginProvider provider) {
        final Credential request = addRequest(new Credential(Credential.CredentialAction.LOADING_GADGETS,
                Credential.CredentialSource.READER, login, password, null, socialNetOf(provider)));
        executor.execute(() -> {
            try {
                final List<GadgetNameAndMac> gadgets =
                        toGadgets(api().getReaderDevices(login, password, providerName(provider)));
                removeRequest(request);
                notifyListeners(l -> l.showPakList(gadgets));
            } catch (ApiException e) {
                removeRequest(request);
                notifyListeners(l -> l.showNetworkError(e));
            }
        });
    }

    /** Unbinds the device {@code ifv} from the PAK {@code login}, then reloads the PAK's devices. */
    public void removePakGadget(final String login, final String password, final String ifv) {
        final Credential request = addRequest(new Credential(Credential.CredentialAction.DISASSOCIATION,
                Credential.CredentialSource.PAK, login, password, ifv, SocialNet.NONE));
        executor.execute(() -> {
            try {
                api().removePakDevice(login, password, ifv);
                removeRequest(request);
                // Only unbinding this installation changes the PAKs here, so they are refreshed
                // before the listeners are told.
                if (ifv.equals(App.getClientId())) {
                    refreshPaks();
                    final Pak pak = toPak(login, password, null);
                    notifyListeners(l -> l.onPakUpdated(pak, true));
                }
            } catch (ApiException e) {
                removeRequest(request);
                notifyListeners(l -> l.showServerError(login, e.getMessage(), e));
            }
            // Reloaded after success or failure. loadPakGadgets adds its own pending Credential.
            loadPakGadgets(login, password);
        });
    }

    /** Unbinds the device {@code ifv} from the reader account {@code login}, then reloads its devices. */
    public void removeReaderGadget(final String ifv, final String login, final String password,
                                   final ReaderLoginProvider provider) {
        final Credential request = addRequest(new Credential(Credential.CredentialAction.DISASSOCIATION,
                Credential.CredentialSource.READER, login, password, ifv, socialNetOf(provider)));
        executor.execute(() -> {
            try {
                api().removeReaderDevice(login, password, providerName(provider), ifv);
                removeRequest(request);
                // Only when this installation was unbound from the signed-in reader does the local
                // account go inactive.
                if (ifv.equals(App.getClientId()) && login.equals(account.getLogin())) {
                    account.setActive(false);
                    refreshPaks();
                    notifyListeners(l -> {
                        l.onReaderLoggedOut();
                        l.onLoginStateChanged(false);
                    });
                }
            } catch (ApiException e) {
                removeRequest(request);
                notifyListeners(l -> l.showRetryDialog(login, e));
            }
            loadReaderGadgets(login, password, provider);
        });
    }

    // ------------------------------------------------------------------ reader account

    public boolean isSignedIn() {
        return account.isActive();
    }

    /** The signed-in reader (the annotation-group screens take the default share name from it). */
    public ReaderAccount getReaderAccount() {
        return account;
    }

    /** The language in which the server writes for this user (e.g. an annotation export). */
    public Localization getLocalization() {
        Localization localization = new Localization();
        localization.setLanguage(Locale.getDefault().getLanguage());
        return localization;
    }

    /** Signs the reader in with login and password. */
    public void login(final String login, final String password) {
        final Credential request = addRequest(new Credential(Credential.CredentialAction.LOGIN,
                Credential.CredentialSource.READER, login, password, null, SocialNet.NONE));
        executor.execute(() -> readerLogin(request, new ReaderLoginProvider(SocialNet.NONE), false));
    }

    /** Signs the stored reader in again (restricted start); the result comes as onReaderLoginResult. */
    public void startLogin() {
        String login = account.getLogin();
        // Without a stored login and password, failure is reported at once and the server is not
        // called.
        if (login == null || account.getPassword() == null) {
            notifyListeners(l -> l.onReaderLoginResult(false));
            return;
        }
        final Credential request = addRequest(new Credential(Credential.CredentialAction.LOGIN,
                Credential.CredentialSource.READER, login, account.getPassword(), null,
                account.getLoginProvider().getType()));
        final ReaderLoginProvider provider = account.getLoginProvider();
        executor.execute(() -> readerLogin(request, provider, true));
    }

    /** Background thread: the reader login of {@code request} (primary = login, secondary = password). */
    private void readerLogin(Credential request, final ReaderLoginProvider provider, boolean reportResult) {
        final String login = request.primary;
        try {
            JSONObject reader = api().loginReader(login, request.secondary);
            // The account is signed in, with its password and provider, before any listener hears
            // of it.
            account.signIn(reader, request.secondary, provider);
            Preferences.setReaderAccountName(account.getUserName());
            App.getLoginStore().setErrorCode(null);
            final List<Pak> bound = new ArrayList<>();
            JSONArray paks = reader.optJSONArray("paks");
            for (int i = 0; paks != null && i < paks.length(); i++) {
                bound.add(toPak(paks.optJSONObject(i)));
            }
            // A failed PAK refresh does not fail the login; it is only logged.
            try {
                refreshPaks();
            } catch (ApiException e) {
                Log.w(TAG, "PAK state not refreshed: " + e.getMessage());
            }
            removeRequest(request);
            notifyListeners(l -> {
                l.onReaderLoggedIn();
                l.onLoginStateChanged(true);
                // reportResult is set only by startLogin. Other logins report failure through
                // onReaderLoginError instead.
                if (reportResult) {
                    l.onReaderLoginResult(true);
                }
                if (provider.getType() != SocialNet.NONE) {
                    l.onProviderLogin(login, provider);
                }
                if (!bound.isEmpty()) {
                    l.showBoundPaks(bound);
                    l.onReaderPaksUpdated(bound);
                }
            });
        } catch (ApiException e) {
            // Kept in the login store and cleared again by the next successful login.
            App.getLoginStore().setErrorCode(e.getMessage());
            removeRequest(request);
            final ReaderLoginDTO credential = toReaderLogin(login, request.secondary, provider);
            notifyListeners(l -> {
                if (reportResult) {
                    l.onReaderLoginResult(false);
                } else {
                    l.onReaderLoginError(e, credential);
                }
                // Reports the account's state as it stands after the failed call.
                l.onLoginStateChanged(account.isActive());
            });
        }
    }

    /** Signs the reader out; the PAKs bound to the reader leave with it. */
    public void logout() {
        final String login = account.getLogin();
        // The login is captured before the account is cleared.
        final Credential request = addRequest(new Credential(Credential.CredentialAction.LOGOUT,
                Credential.CredentialSource.READER, login, null, null, account.getLoginProvider().getType()));
        executor.execute(() -> {
            try {
                try {
                    api().logoutReader();
                } catch (ApiException e) {
                    // not signed in on the server: the local account goes all the same
                    if (!"reader.not.logged.in".equals(e.getMessage())) {
                        throw e;
                    }
                }
                // The account is cleared only after the server logout succeeded or reported
                // "reader.not.logged.in". Any other error keeps it.
                account.clear();
                Preferences.setReaderAccountName(null);
                try {
                    refreshPaks();
                } catch (ApiException e) {
                    Log.w(TAG, "PAK state not refreshed: " + e.getMessage());
                }
                removeRequest(request);
                notifyListeners(l -> {
                    l.onReaderLoggedOut();
                    l.onReaderReset();
                    l.onLoginStateChanged(false);
                    l.onLogout();
                });
                App.getLoginStore().startSync();
            } catch (ApiException e) {
                removeRequest(request);
                notifyListeners(l -> l.onLogoutError(e));
            }
        });
    }

    /** Registers a reader account with the e-mail address {@code login} as login. */
    public void register(final String login, final String password) {
        final Credential request = addRequest(new Credential(Credential.CredentialAction.REGISTRATION,
                Credential.CredentialSource.READER, login, password, null, SocialNet.NONE));
        executor.execute(() -> {
            try {
                // The login doubles as the e-mail address.
                api().registerReader(login, password, login, null);
                removeRequest(request);
                App.getReaderManager().notifyRegistered(login, login, null);
                notifyListeners(l -> l.onLoginStateChanged(account.isActive()));
            } catch (ApiException e) {
                removeRequest(request);
                notifyListeners(l -> l.onRegistrationError(e));
            }
        });
    }

    public void resetPassword(final String login) {
        // No Credential is added, so nothing shows as pending while this runs.
        executor.execute(() -> {
            try {
                api().resetPassword(login);
                notifyListeners(l -> l.onCredentialsChanged(login, null));
            } catch (ApiException e) {
                notifyListeners(l -> l.onUpdateError(e));
            }
        });
    }

    /** Sets the password of the signed-in reader {@code login}. */
    public void changePassword(final String login, final String newPassword) {
        final Credential request = addRequest(new Credential(Credential.CredentialAction.PASSWORD_SAVING,
                Credential.CredentialSource.READER, login, login, newPassword, account.getLoginProvider().getType()));
        // The old password is read on the calling thread, as it was when the change was asked for.
        final String oldPassword = account.getPassword();
        executor.execute(() -> {
            try {
                api().changePassword(login, oldPassword, newPassword);
                // Changed locally only after the server accepted it.
                account.setPassword(newPassword);
                removeRequest(request);
                notifyListeners(l -> l.onCredentialsSaved(login, newPassword));
            } catch (ApiException e) {
                removeRequest(request);
                notifyListeners(l -> l.onUpdateError(e));
            }
        });
    }

    /** Forgets the reader login {@code login} on this installation. */
    public void removeLogin(final String login) {
        // No server call. Only the signed-in login clears the account, but listeners get
        // onReaderReset for any login.
        if (login != null && login.equals(account.getLogin())) {
            account.clear();
            Preferences.setReaderAccountName(null);
        }
        notifyListeners(AccountListener::onReaderReset);
    }

    /** The account that the web sign-in created: signs it in. */
    public void saveAccount(final String login, final String password, final String provider) {
        final ReaderLoginProvider loginProvider = ReaderLoginProvider.createFromExternalValue(provider);
        final Credential request = addRequest(new Credential(Credential.CredentialAction.LOGIN,
                Credential.CredentialSource.READER, login, password, null, loginProvider.getType()));
        executor.execute(() -> readerLogin(request, loginProvider, false));
    }

    public void openLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            App.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app for " + url);
        }
    }

    // ------------------------------------------------------------------ sign-in through providers

    public void loginWithFacebook(Activity activity, boolean remember) {
        socialLogin(activity, SocialNet.FACEBOOK);
    }

    public void loginWithTwitter(Activity activity, boolean remember) {
        socialLogin(activity, SocialNet.TWITTER);
    }

    public void loginWithGooglePlus(FragmentActivity activity, boolean remember) {
        socialLogin(activity, SocialNet.GOOGLEPLUS);
    }

    /** Web sign-in through the OpenID provider named {@code providerName}. */
    public void loginWithProvider(Activity activity, String providerName, boolean remember) {
        String providerId = providerName;
        // The last provider with a matching name wins. With no match, the name itself is used as
        // the id.
        for (ReaderProvider provider : App.getReaderManager().getProviders()) {
            if (provider.getName() != null && provider.getName().equals(providerName)) {
                providerId = provider.getProviderId();
            }
        }
        final ReaderLoginProvider loginProvider = new ReaderLoginProvider(providerId);
        final Credential request = addRequest(new Credential(Credential.CredentialAction.SOCIAL_LOGIN,
                Credential.CredentialSource.READER, null, null, null, SocialNet.OPEN_ID));
        // The request stays pending until the sign-in calls back.
        WebSignIn.signIn(activity, providerId, signInCallback(request, loginProvider));
    }

    private void socialLogin(Activity activity, SocialNet network) {
        final Credential request = addRequest(new Credential(Credential.CredentialAction.SOCIAL_LOGIN,
                Credential.CredentialSource.READER, null, null, null, network));
        SocialSignIn.signIn(activity, network.name(), signInCallback(request, new ReaderLoginProvider(network)));
    }

    /** What the provider hands back is signed in at the server like any reader login. */
    private SocialSignIn.Callback signInCallback(final Credential request, final ReaderLoginProvider provider) {
        return new SocialSignIn.Callback() {
            @Override
            public void onSignedIn(String login, String secret) {
                // The SOCIAL_LOGIN request is swapped for a LOGIN request carrying what the
                // provider returned.
                removeRequest(request);
                final Credential loginRequest = addRequest(new Credential(Credential.CredentialAction.LOGIN,
                        Credential.CredentialSource.READER, login, secret, null, provider.getType()));
                executor.execute(() -> {
                    readerLogin(loginRequest, provider, false);
                    // Judged after readerLogin on the same thread: the account is active and holds
                    // this login.
                    final boolean success = account.isActive() && login.equals(account.getLogin());
                    notifyListeners(l -> l.onSocialLoginResult(provider.getType(), success));
                });
            }

            @Override
            public void onCancelled() {
                removeRequest(request);
                notifyListeners(l -> {
                    l.onSocialLoginResult(provider.getType(), false);
                    l.onSocialNetChanged(provider.getType(), false);
                });
            }
        };
    }

    // ------------------------------------------------------------------ model

    private static SocialNet socialNetOf(ReaderLoginProvider provider) {
        return provider == null ? SocialNet.NONE : provider.getType();
    }

    /** How the server names the provider of a reader login; null for a plain login. */
    private static String providerName(ReaderLoginProvider provider) {
        if (provider == null || provider.getType() == SocialNet.NONE) {
            return null;
        }
        // OpenID providers go by their provider id, the others by their enum name.
        return provider.getType() == SocialNet.OPEN_ID ? provider.getProviderId() : provider.getType().name();
    }

    /** A PAK as the server reports it (PakJson), with the password it was activated with. */
    private Pak toPak(JSONObject json) {
        Pak pak = Pak.fromJson(json);
        // The password comes from local preferences, replacing whatever fromJson set; it is null
        // if this installation never activated the code.
        pak.setPassword(pakPasswords.getString(pak.getLogin(), null));
        return pak;
    }

    /** A PAK that the server refused (or that is gone): code, password and the error code. */
    private static Pak toPak(String code, String password, String errorCode) {
        Pak pak = new Pak();
        pak.setLogin(code);
        pak.setPassword(password);
        pak.setError(errorCode);
        return pak;
    }

    private static List<GadgetNameAndMac> toGadgets(JSONArray array) {
        List<GadgetNameAndMac> gadgets = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            gadgets.add(GadgetNameAndMac.fromJson(array.optJSONObject(i)));
        }
        return gadgets;
    }

    private static ReaderLoginDTO toReaderLogin(String login, String password, ReaderLoginProvider provider) {
        ReaderLoginDTO dto = new ReaderLoginDTO();
        dto.setLogin(login);
        dto.setPassword(password);
        // A null provider is sent as NONE.
        dto.setSocnet(provider == null ? SocialNet.NONE.name() : provider.getType().name());
        return dto;
    }
}

/*
 * A fragment screen where a reader signs in with a user name and password, through a social
 * network or an OpenID provider, registers a new account, changes the password, or logs out. A
 * ReaderViewModel holds the LOGIN or REGISTRATION state; onViewCreated observes it, and each
 * change runs applyReaderState, which clears password fields and calls refreshAll. refreshAll
 * rebuilds every panel from the auth manager's pending requests (findRequest), locking and
 * prefilling forms while a request runs. Account events arrive between onResume and onPause, and
 * reader-manager events between onStart and onStop; many of them are passed on to ActivityDialogs.
 */
package de.welralia.lookup.ui.fragment.reader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;
import com.softproduct.mylbw.model.Pak;
import com.softproduct.mylbw.model.ReaderProvider;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.GadgetsActivity;
import de.welralia.lookup.ui.fragment.LoginFailedFragment;
import de.welralia.lookup.ui.fragment.base.BaseFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.AccessLevel;
import unnamed.AccountEvents;
import unnamed.ActivityDialogs;
import unnamed.ApiException;
import unnamed.AlertBuilder;
import unnamed.DefaultValues;
import unnamed.DialogHelper;
import unnamed.ErrorMessageHelper;
import unnamed.Feature;
import unnamed.KeyboardUtils;
import unnamed.ProviderAdapter;
import unnamed.ReaderEventSource;
import unnamed.SelectionStore;
import unnamed.VersionOpener;

/**
 * Account settings view controller
 */
public class AccountsReaderFragment extends BaseFragment
        implements View.OnClickListener, TextView.OnEditorActionListener,
        AccountEvents.AccountListener, ProviderAdapter.ProviderClickListener,
        RabrsAuthFragment.RabrsAuthListener {

    public static final String TAG = AccountsReaderFragment.class.getSimpleName();

    /**
     * Created in onCreate and scoped to this fragment; supplies the LOGIN/REGISTRATION state and
     * the remember flag read in onProviderSelected and onSocialNetSelected.
     */
    private ReaderViewModel viewModel;

    /**
     * This and every view field below are assigned in onViewCreated and stay null until then, so
     * refreshAll and the handlers that touch them need the view to exist.
     */
    private View infoButton;
    private TextView headerText;
    private EditText socialUserField;
    private EditText socialPasswordField;
    private View socialSubmitButton;
    private View forgotPasswordButton;
    private View openAppButton;
    private View providerIconContainer;
    private ImageView providerIcon;
    private TextView providerNameText;
    private View socialLoginContainer;
    private View loggedInContainer;
    private CheckBox rememberCheckBox;
    private ViewGroup advancedContainer;
    private EditText loginUserField;
    private EditText loginPasswordField;
    private EditText loginPasswordConfirmField;
    private View registerButton;
    private EditText registrationEmailField;
    private EditText registrationPasswordField;
    private EditText registrationPasswordConfirmField;
    private View registrationSubmitButton;

    /**
     * Built in onViewCreated around providerIconFactory; refreshProviders replaces its list, and
     * refreshAll and updateLoginViews read and enable its items.
     */
    private ProviderAdapter providerAdapter;
    private RecyclerView providerList;
    private View unauthorizedContainer;
    private View loginPanel;
    private View loginPanelAlt;
    private View registrationTab;
    private View loginTab;
    private View registerPanel;
    private View registerPanelAlt;
    private View loggedOutContainer;
    private View loggedInPanel;
    private TextView titleText;
    private View loginHintView;

    /**
     * Kept as one stored instance so the same listener object is set on the checkbox; it forwards
     * every checked change to onRememberChanged.
     */
    private final CompoundButton.OnCheckedChangeListener rememberListener = this::onRememberChanged;
    /**
     * Registered with the reader manager in onStart and removed in onStop. Provider events go
     * straight to the adapter, while failures and a finished registration are wrapped in runInUi
     * before they touch dialogs or fields.
     */
    private final ReaderEventSource.ReaderEventListener pakEventListener =
            new ReaderEventSource.ReaderEventListener() {
                @Override
                public void onProviderUpdated(String providerId) {
                    providerAdapter.updateProvider(providerId);
                }

                @Override
                public void onProviderFailed(String providerId, ApiException e) {

                }

                @Override
                public void onProvidersChanged() {
                    refreshProviders();
                }

                @Override
                public void onRequestFailed(ApiException e) {
                    // The dialog is built inside runInUi rather than on the thread that delivered
                    // the callback.
                    runInUi(() -> showProviderErrorOnUi(e));
                }

                @Override
                public void onRegistrationFailed(ApiException e) {
                    runInUi(() -> showLoginErrorOnUi(e));
                }

                @Override
                public void onReaderLinked(String login, String email, String provider) {

                }

                @Override
                public void onReaderRegistered(String login, String email, String provider) {
                    // Once registration succeeds, the email and both passwords are cleared so the
                    // finished form doesn't keep them.
                    runInUi(() -> clearRegistrationOnUi());
                }
            };
    /**
     * Serves both the adapter and updateLoginViews with one icon source, backed by
     * loadProviderIcon.
     */
    private final ProviderIconFactory providerIconFactory = this::loadProviderIcon;

    public AccountsReaderFragment() {
        // An empty Bundle is set at construction, so getArguments returns a Bundle rather than
        // null.
        setArguments(new Bundle());
    }

    private void showProviderErrorOnUi(ApiException e) {
        ErrorMessageHelper.showExceptionMessage(getActivity(), e, -1)
                .setPositiveButton(R.string.sct_btn_ok, R.drawable.sct_selector_btn_ok, null).create()
                .show();
    }

    private void showLoginErrorOnUi(ApiException e) {
        showLoginError(e);
    }

    private void clearRegistrationOnUi() {
        clearRegistrationFields();
    }

    /**
     * Swaps the paired panels for the current state: LOGIN shows loginPanel and registerPanel and
     * hides their alternates, REGISTRATION does the reverse, and the title follows. Any other
     * state leaves the views as they are.
     */
    private void showReaderStateViews() {
        switch (viewModel.getState().getValue()) {
            case LOGIN:
                loginPanel.setVisibility(View.VISIBLE);
                loginPanelAlt.setVisibility(View.GONE);
                registerPanel.setVisibility(View.VISIBLE);
                registerPanelAlt.setVisibility(View.GONE);
                titleText.setText(R.string.sct_action_reader);
                break;
            case REGISTRATION:
                loginPanel.setVisibility(View.GONE);
                loginPanelAlt.setVisibility(View.VISIBLE);
                registerPanel.setVisibility(View.GONE);
                registerPanelAlt.setVisibility(View.VISIBLE);
                titleText.setText(R.string.sct_reg_reader);
                break;
            default:
                // nothing to do
                break;
        }
    }

    /**
     * Called from view to update profile
     */
    private void submitLookupPasswordChange() {
        // The keyboard is hidden before validation, so it is already gone when either an error
        // dialog or the request follows.
        KeyboardUtils.hideKeyboard(requireActivity());
        // The account's login must be non-null here, because equals is called on it below.
        String currentLogin = App.getReaderAccount().getLogin();
        String login = loginUserField.getText().toString();
        String pass = loginPasswordField.getText().toString();
        String confirmPass = loginPasswordConfirmField.getText().toString();
        // Validate
        AlertBuilder ab;
        // Checks run in a fixed order and the first failure picks the one message shown: empty
        // field, login not equal to the current account, mismatch, length outside 5..50 inclusive,
        // then offline. A 4-character password gets the invalid-password message with 5 and 50 as
        // its arguments; 50 characters pass and 51 fail.
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(pass) || TextUtils.isEmpty(confirmPass)) {
            ab = ErrorMessageHelper.createMessage(getActivity(), "", R.string.sct_message_field_empty);
        } else if (!currentLogin.equals(login)) {
            ab = ErrorMessageHelper.createMessage(getActivity(), "", R.string.sct_message_invalid_login);
        } else if (!pass.equals(confirmPass)) {
            ab = ErrorMessageHelper.createMessage(getActivity(), "", R.string.sct_message_password_mismatch);
        } else if (pass.length() < 5 || pass.length() > 50) {
            ab = ErrorMessageHelper.createMessage(getActivity(), "", R.string.sct_message_invalid_password, 5, 50);
        } else if (App.isOnline()) {
            // The request's result is not returned here; refreshAll redraws from whatever requests
            // the auth manager now reports as pending.
            App.getAuthManager().changePassword(currentLogin, pass);
            refreshAll();
            ab = null;
        } else {
            ab = ErrorMessageHelper.createMessage(getActivity(), "", R.string.sct_message_offline_not_available);
        }
        // ab stays null only on the path that sent a request; every validation or offline path
        // shows a single OK dialog.
        if (ab != null) {
            ab.setPositiveButton(R.string.sct_btn_ok, R.drawable.sct_selector_btn_ok, null).create()
                    .show();
        }
    }

    private void clearLoginFields() {
        // Empties the three fields of the advanced login panel; setText(null) leaves an empty
        // text.
        loginUserField.setText(null);
        loginPasswordField.setText(null);
        loginPasswordConfirmField.setText(null);
    }

    private void clearSocialFields() {
        socialUserField.setText(null);
        socialPasswordField.setText(null);
    }

    private void clearRegistrationFields() {
        registrationEmailField.setText(null);
        registrationPasswordField.setText(null);
        registrationPasswordConfirmField.setText(null);
    }

    /**
     * Open application help url
     */
    private void openLoginHelp() {
        VersionOpener.openHelpUrl(requireContext());
    }

    /**
     * Runs the action at once when pak selection is off or no paks are given (null or empty).
     * Otherwise it asks first, and runs the action only on Continue; Cancel drops it. With
     * selection on and two paks selected, the warning dialog appears before any login starts.
     */
    private void runAfterPakConfirmation(final List<Pak> paks, final Runnable action) {
        if (!SelectionStore.isPakSelectionEnabled() || paks == null || paks.size() <= 0) {
            action.run();
        } else {
            new AlertBuilder(requireActivity())
                    .setTitle(R.string.sct_title_default)
                    .setMessage(R.string.sct_select_action_warning)
                    .setPositiveButton(R.string.sct_btn_continue, R.drawable.sct_selector_btn_ok, (v) -> action.run())
                    .setNegativeButton(R.string.sct_btn_cancel, R.drawable.sct_selector_btn_cancel, null)
                    .create().show();
        }
    }

    private void onSaveLoginConfirmed(final View v) {
        // Continue-button handler for confirmSocialLogin; the clicked view is not used.
        submitLogin();
    }

    /**
     * Called from view to log out user
     */
    private void confirmLogout() {
        AlertBuilder alertBuilder = new AlertBuilder(requireActivity());
        alertBuilder.setTitle(R.string.sct_title_logout);
        // The logout message has two wordings, chosen by whether the READER_PAKS feature is on.
        alertBuilder.setMessage(App.getFeatureConfig().isFeatureEnabled(Feature.READER_PAKS) ? R.string.sct_message_logout : R.string.sct_message_logout_WO_paks);
        alertBuilder.setPositiveButton(R.string.sct_btn_yes, R.drawable.sct_selector_btn_ok, v -> onLogoutAllConfirmed(v));
        alertBuilder.setNegativeButton(R.string.sct_btn_no, R.drawable.sct_selector_btn_cancel, null);
        alertBuilder.create().show();
    }

    private void onLogoutAllConfirmed(final View v) {
        // After logout is requested, refreshAll redraws; while the auth manager reports a pending
        // LOGOUT request, updateLoginViews shows the logout container and locks the login fields.
        App.getAuthManager().logout();
        refreshAll();
    }

    private void onRememberChanged(CompoundButton comp, boolean value) {
        // Only the advanced-options checkbox reacts. toggleAdvancedOptions sets the checkbox to
        // the same value again, and CompoundButton notifies only on a real change, so this doesn't
        // loop.
        if (comp.getId() == R.id.sct_advanced_options) {
            toggleAdvancedOptions(value);
        }
    }

    /**
     * Get provider icon for specified {@code socialNet}
     *
     * @param socialNet type of provider
     * @return Drawable for provider icon
     */
    private Drawable loadProviderIcon(SocialNet socialNet, ReaderProvider provider) {
        // FACEBOOK, TWITTER and GOOGLEPLUS map to bundled logos. OPEN_ID uses the provider's
        // downloaded icon file when the provider is known and its icon is downloaded, else the
        // bundled OpenID logo; Drawable.createFromPath gives null if the file can't be decoded.
        // NONE, and any value not listed, give null.
        switch (socialNet) {
            case FACEBOOK:
                return ContextCompat.getDrawable(requireActivity(), R.drawable.sct_logo_facebook);
            case TWITTER:
                return ContextCompat.getDrawable(requireActivity(), R.drawable.sct_logo_twitter);
            case GOOGLEPLUS:
                return ContextCompat.getDrawable(requireActivity(), R.drawable.sct_logo_googleplus);
            case OPEN_ID:
                if (provider != null && provider.isIconDownloaded()) {
                    return Drawable.createFromPath(provider.getIconPath());
                } else {
                    return ContextCompat.getDrawable(requireActivity(), R.drawable.sct_logo_open_id);
                }
            case NONE:
                return null;
        }
        return null;
    }

    private void loginWithProvider(final ReaderProvider provider, final boolean remember) {
        // Starts the provider login by the provider's name; the outcome comes back through the
        // account listener callbacks.
        App.getAuthManager().loginWithProvider(getActivity(), provider.getName(), remember);
    }

    private void loginWithFacebook(final boolean remember) {
        App.getAuthManager().loginWithFacebook(getActivity(), remember);
    }

    private void loginWithTwitter(final boolean remember) {
        App.getAuthManager().loginWithTwitter(getActivity(), remember);
    }

    private void loginWithGooglePlus(final boolean remember) {
        App.getAuthManager().loginWithGooglePlus(requireActivity(), remember);
    }

    private void switchToLogin(final View v) {
        // Used as a dialog button listener in showLoginError; setting the state fires the
        // observer, which runs applyReaderState.
        viewModel.setState(ReaderViewModel.ReaderState.LOGIN);
    }

    /**
     * Observer for the view-model state, also called with the current value when observation
     * starts, if one is set. Entering LOGIN wipes the social password, entering REGISTRATION wipes
     * both registration passwords, and refreshAll then re-runs showReaderStateViews for the new
     * state.
     */
    private void applyReaderState(@NonNull ReaderViewModel.ReaderState state) {
        switch (state) {
            case LOGIN:
                socialPasswordField.setText(null);
                break;
            case REGISTRATION:
                registrationPasswordField.setText(null);
                registrationPasswordConfirmField.setText(null);
                break;
            default:
                // nothing to do
                break;
        }
        refreshAll();
    }

    /**
     * Button handler from onReaderLoginError; removes the stored login by its name only, ignoring
     * the view.
     */
    private static void removeReaderLogin(final ReaderLoginDTO readerCredential, final View v) {
        App.getAuthManager().removeLogin(readerCredential.getLogin());
    }

    private void switchToRegistration(final View v) {
        // Button handler for the not-registered dialog in onReaderLoginError; moves the screen to
        // REGISTRATION.
        viewModel.setState(ReaderViewModel.ReaderState.REGISTRATION);
    }

    /**
     * Both this OK handler and the dismiss handler below, used by onDeleteAccountRequested's
     * dialog, collapse the advanced panel.
     */
    private void collapseAdvancedOnCancel(final View v) {
        toggleAdvancedOptions(false);
    }

    private void onAdvancedDismissed(final DialogInterface dialogInterface) {
        toggleAdvancedOptions(false);
    }

    /**
     * Called on each animation frame: the animated int becomes the panel height, and
     * setLayoutParams is called again so the new height is laid out.
     */
    private void applyAnimatedHeight(final ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = advancedContainer.getLayoutParams();
        layoutParams.height = value;
        advancedContainer.setLayoutParams(layoutParams);
    }

    /**
     * Called from view to login user
     */
    private void submitLogin() {
        // Reads the social login form. Validation order: empty user or password first, then
        // connectivity; only an online, complete form calls login and refreshAll.
        String login = socialUserField.getText().toString();
        String password = socialPasswordField.getText().toString();

        AlertBuilder ab;
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            ab = ErrorMessageHelper.createMessage(getActivity(), "", R.string.sct_message_empty_login_or_pass);
        } else if (App.isOnline()) {
            App.getAuthManager().login(login, password);
            // If the login call leaves a pending LOGIN request, refreshAll disables the social
            // fields and, through updateLoginState, refills them from that request.
            refreshAll();
            ab = null;
        } else {
            ab = ErrorMessageHelper.createMessage(getActivity(), "offline", R.string.sct_message_offline_not_available);
        }
        if (ab != null) {
            ab.setPositiveButton(R.string.sct_btn_ok, R.drawable.sct_selector_btn_ok, null).create()
                    .show();
        }
    }

    /**
     * Same gate as runAfterPakConfirmation, with the selected paks taken from the auth manager:
     * direct submitLogin when pak selection is off or none are selected, else a warning dialog
     * whose Continue calls submitLogin.
     */
    private void confirmSocialLogin() {
        List<Pak> paks = App.getAuthManager().getSelectedPaks();
        if (!SelectionStore.isPakSelectionEnabled() || paks == null || paks.size() <= 0) {
            submitLogin();
        } else {
            new AlertBuilder(requireActivity())
                    .setTitle(R.string.sct_title_default)
                    .setMessage(R.string.sct_select_action_warning)
                    .setPositiveButton(R.string.sct_btn_continue, R.drawable.sct_selector_btn_ok, v -> onSaveLoginConfirmed(v))
                    .setNegativeButton(R.string.sct_btn_cancel, R.drawable.sct_selector_btn_cancel, null)
                    .create().show();
        }
    }

    /**
     * Show error message for login
     *
     * @param e error occurred
     */
    private void showLoginError(ApiException e) {
        // The exception message is used as an error code. The two already-exists codes get a
        // dialog whose Login button switches to the LOGIN state; any other code gets the generic
        // exception dialog with the login-failed text as its fallback.
        final String errorCode = e.getMessage();
        AlertBuilder alertBuilder;
        if ("reader.login.already.exists".equals(errorCode)
                || "reader.already.exists".equals(errorCode)) {
            alertBuilder = new AlertBuilder(requireContext())
                    .setTitle(R.string.sct_title_error)
                    .setMessage(R.string.sct_message_reader_login_already_exists)
                    .setNegativeButton(R.string.sct_btn_cancel, R.drawable.sct_selector_btn_cancel, null)
                    .setPositiveButton(R.string.sct_btn_login, R.drawable.sct_selector_btn_login, this::switchToLogin);
        } else {
            alertBuilder = ErrorMessageHelper.showExceptionMessage(requireActivity(), e, R.string.sct_message_login_failed)
                    .setNeutralButton(R.string.sct_btn_ok, R.drawable.sct_selector_btn_ok, null);
        }
        alertBuilder.create().show();
    }

    /**
     * Called from view to open Lookup Application
     */
    private void openLookupApp() {
        App.getAuthManager().openLink("lookup://" + App.getLinkHost());
        refreshAll();
    }

    /**
     * Called from view to update profile
     */
    private void submitRegistration() {
        // Register
        String login = registrationEmailField.getText().toString();
        String pass = registrationPasswordField.getText().toString();
        String confirmPass = registrationPasswordConfirmField.getText().toString();

        // Validate
        AlertBuilder ab;
        // Here only email and password must be non-empty; an empty confirmation then fails the
        // equality check. For example, password "secret" with an empty confirm gives the
        // mismatch-confirm message. Length must be 5..50 inclusive, and the request is sent only
        // when online.
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(pass)) {
            ab = ErrorMessageHelper.createMessage(getActivity(), "", R.string.sct_message_field_empty);
        } else if (!pass.equals(confirmPass)) {
            ab = ErrorMessageHelper.createMessage(getActivity(), "", R.string.sct_message_password_mismatch_confirm);
        } else if (pass.length() < 5 || pass.length() > 50) {
            ab = ErrorMessageHelper.createMessage(getActivity(), "", R.string.sct_message_invalid_password, 5, 50);
        } else if (App.isOnline()) {
            App.getAuthManager().register(login, pass);
            refreshAll();
            ab = null;
        } else {
            ab = ErrorMessageHelper.createMessage(getActivity(), "", R.string.sct_message_offline_not_available);
        }
        if (ab != null) {
            ab.setPositiveButton(R.string.sct_btn_ok, R.drawable.sct_selector_btn_ok, null).create()
                    .show();
        }
    }

    /**
     * Takes the login from the social user field. Unlike the submit paths, a successful request is
     * not followed by refreshAll.
     */
    private void requestPasswordReset() {
        String login = socialUserField.getText().toString();
        AlertBuilder ab;
        if (TextUtils.isEmpty(login)) {
            ab = ErrorMessageHelper.createMessage(getActivity(), "", R.string.sct_message_empty_login);
        } else if (App.isOnline()) {
            App.getAuthManager().resetPassword(login);
            ab = null;
        } else {
            ab = ErrorMessageHelper.createMessage(getActivity(), "", R.string.sct_message_offline_not_available);
        }
        if (ab != null) {
            ab.setPositiveButton(R.string.sct_btn_ok, R.drawable.sct_selector_btn_ok, null).create()
                    .show();
        }
    }

    /**
     * Enables/disables views in log in section for credentials
     *
     * @param enabled enable flag
     */
    private void setLoginFieldsEnabled(boolean enabled) {
        // Locks or unlocks the provider display, the social container, the three advanced login
        // fields, their submit button and the login tab together.
        setViewsEnabled(enabled, providerIcon, providerNameText,
                socialLoginContainer,
                loginUserField, loginPasswordField, loginPasswordConfirmField, registerButton,
                loginTab);
    }

    /**
     * Show views for logged in/logged out user
     *
     * @param isLoggedIn show logged in views when {@code true}
     */
    private void setLoggedInVisibility(boolean isLoggedIn) {
        // Exactly one of the two containers is visible at any time; the callers pass in whether a
        // logout request is pending.
        if (isLoggedIn) {
            socialLoginContainer.setVisibility(View.GONE);
            loggedInContainer.setVisibility(View.VISIBLE);
        } else {
            socialLoginContainer.setVisibility(View.VISIBLE);
            loggedInContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Disabled views are dimmed to half alpha and enabled ones restored to full, so state stays
     * visible as well as enforced. Every view passed in must be non-null.
     */
    private void setViewsEnabled(final boolean enabled, final View... v) {
        for (View view : v) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    private void setSocialFieldsEnabled(boolean enabled) {
        // Covers the social form, the forgot-password and continue buttons and the registration
        // tab, so switching tabs is also blocked while a login request runs.
        setViewsEnabled(enabled, socialUserField, socialPasswordField, socialSubmitButton, forgotPasswordButton, openAppButton, registrationTab);
    }

    private void toggleAdvancedOptions(final boolean expand) {
        // Keeps the checkbox in step with the panel when the toggle comes from elsewhere, such as
        // the delete-account dialog.
        rememberCheckBox.setChecked(expand);

        // Measured with no size limit to get the panel's full content height, which is the
        // animation's far end; a panel measuring 240 px expands through heights 0 to 240.
        advancedContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int targetHeight = advancedContainer.getMeasuredHeight();

        ValueAnimator animation = expand
                ? ValueAnimator.ofInt(0, targetHeight)
                : ValueAnimator.ofInt(targetHeight, 0);
        animation.addUpdateListener(this::applyAnimatedHeight);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // An expanding panel must be visible from the first frame; a collapsing one first
                // hides the keyboard, since its fields are about to disappear.
                if (expand) {
                    advancedContainer.setVisibility(View.VISIBLE);
                } else {
                    KeyboardUtils.hideKeyboard(requireActivity());
                }
                // The checkbox is disabled for the animation's length so a second toggle can't
                // start while one is running.
                rememberCheckBox.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only after collapsing does the panel become GONE and its three fields get
                // cleared, so typed credentials don't stay in a hidden panel.
                if (!expand) {
                    advancedContainer.setVisibility(View.GONE);
                    loginUserField.setText(null);
                    loginPasswordField.setText(null);
                    loginPasswordConfirmField.setText(null);
                }
                rememberCheckBox.setEnabled(true);
            }
        });
        animation.setDuration(300);
        animation.start();
    }

    private void setRegistrationFieldsEnabled(boolean enabled) {
        setViewsEnabled(enabled, registrationEmailField,
                registrationPasswordField,
                registrationPasswordConfirmField,
                registrationSubmitButton);
    }

    /**
     * Reloads the list only when OpenID is enabled; otherwise the adapter keeps its current list,
     * which is empty if OpenID was off when the view was created.
     */
    private void refreshProviders() {
        if (SelectionStore.isOpenIdEnabled()) {
            List<ReaderProvider> providerList = App.getReaderManager().getProviders();
            providerAdapter.setProviders(providerList);
        }
    }

    /**
     * Passes the stored reader login, password and provider to GadgetsActivity as a READER
     * account; reached by tapping the provider icon.
     */
    private void openReaderGadget() {
        String login = App.getReaderAccount().getLogin();
        String password = App.getReaderAccount().getPassword();
        ReaderLoginProvider provider = App.getReaderAccount().getLoginProvider();
        GadgetsActivity.launch(getActivity(), login, password, provider, GadgetsActivity.AccountType.READER);
    }

    /**
     * Redraws the logged-in area. A pending LOGOUT request switches to the logout container. A
     * pending PASSWORD_SAVING request refills the advanced fields, with the login from secondary
     * and the password, also used for confirm, from tertiary. Either request locks those fields.
     */
    private void updateLoginViews() {
        AccountEvents.Credential logoutQuery = App.getAuthManager().findRequest(AccountEvents.Credential.CredentialAction.LOGOUT, AccountEvents.Credential.CredentialSource.READER);

        setLoggedInVisibility(logoutQuery != null);

        AccountEvents.Credential query = App.getAuthManager().findRequest(AccountEvents.Credential.CredentialAction.PASSWORD_SAVING, AccountEvents.Credential.CredentialSource.READER);

        setLoginFieldsEnabled(query == null && logoutQuery == null);
        if (query != null) {
            String password = query.tertiary;
            String login = query.secondary;
            loginUserField.setText(login);
            loginPasswordField.setText(password);
            loginPasswordConfirmField.setText(password);
        }

        final String loginName = App.getReaderAccount().getLogin();
        ReaderLoginProvider provider = App.getReaderAccount().getLoginProvider();
        boolean isLogged = App.getReaderAccount().isActive();
        // The provider name is coloured by whether the account is active, and is dimmed unless it
        // is active and neither request is pending.
        if (isLogged) {
            Resources res = getResources();
            int color = res.getColor(R.color.sct_color_open_id_selected);
            providerNameText.setTextColor(color);
        } else {
            providerNameText.setTextColor(Color.RED);
        }
        setViewsEnabled(isLogged && query == null && logoutQuery == null, providerNameText);

        // getLoginProvider must be non-null here. A plain login (type NONE) with no default
        // restriction shows the login name and the change-login icon; any other case shows an icon
        // and the display name instead.
        final boolean noLoginAndNoRestriction = provider.getType() == SocialNet.NONE && DefaultValues.defaultRestriction == AccessLevel.NONE;
        if (noLoginAndNoRestriction) {
            providerNameText.setText(loginName);
            providerIcon.setImageResource(R.drawable.sct_btn_change_login);
            providerIconContainer.setVisibility(View.VISIBLE);
        } else {
            providerIcon.setVisibility(View.VISIBLE);
            // A RABRS provider has no icon. Others get one from the factory, using the adapter's
            // provider with the matching id, which the factory needs only for OPEN_ID.
            if (provider.getType() == SocialNet.RABRS) {
                providerIcon.setVisibility(View.GONE);
            } else {
                Drawable liveIcon = providerIconFactory.createIcon(provider.getType(), providerAdapter.findProvider(provider.getProviderId()));
                providerIcon.setImageDrawable(liveIcon);
            }
            providerIconContainer.setVisibility(View.GONE);
            providerNameText.setText(SelectionStore.getDisplayName());
        }
    }

    /**
     * Update all views in social net login section
     */
    private boolean updateLoginState() {
        // Returns true only when no LOGIN, SOCIAL_LOGIN or RABRS_AUTH request is pending, and uses
        // that to enable or lock the social form.
        AccountEvents.Credential query = App.getAuthManager().findRequest(AccountEvents.Credential.CredentialAction.LOGIN, AccountEvents.Credential.CredentialSource.READER);

        AccountEvents.Credential socialQuery = App.getAuthManager().findRequest(AccountEvents.Credential.CredentialAction.SOCIAL_LOGIN, AccountEvents.Credential.CredentialSource.READER);

        AccountEvents.Credential rabrsQuery = App.getAuthManager().findRequest(AccountEvents.Credential.CredentialAction.RABRS_AUTH, AccountEvents.Credential.CredentialSource.READER);

        boolean enable = query == null && socialQuery == null && rabrsQuery == null;
        setSocialFieldsEnabled(enable);
        if (query != null) {
            // A pending LOGIN request refills the form. Its primary is shown as the user name only
            // for a plain login (socialNet null or NONE); for a social net such as FACEBOOK the
            // user field is cleared. The password always comes from secondary.
            String name = query.socialNet != null && query.socialNet != SocialNet.NONE ? null : query.primary;
            socialUserField.setText(name);
            socialPasswordField.setText(query.secondary);
        } else if (socialQuery != null) {
            // A pending social login doesn't use typed credentials, so the form is emptied.
            socialUserField.setText(null);
            socialPasswordField.setText(null);
        }
        return enable;
    }

    /**
     * Returns true only when neither a REGISTRATION nor a SOCIAL_REGISTRATION request is pending.
     * Fields are refilled, from primary and secondary, only for a plain registration whose
     * socialNet is NONE.
     */
    private boolean updateRegistrationState() {
        AccountEvents.Credential query = App.getAuthManager().findRequest(AccountEvents.Credential.CredentialAction.SOCIAL_REGISTRATION, AccountEvents.Credential.CredentialSource.READER);

        AccountEvents.Credential credential = App.getAuthManager().findRequest(AccountEvents.Credential.CredentialAction.REGISTRATION, AccountEvents.Credential.CredentialSource.READER);

        boolean enable = credential == null && query == null;
        setRegistrationFieldsEnabled(enable);

        if (credential != null && credential.socialNet == SocialNet.NONE) {
            String login = credential.primary;
            String password = credential.secondary;
            registrationEmailField.setText(login);
            registrationPasswordField.setText(password);
            registrationPasswordConfirmField.setText(password);
        }
        return enable;
    }

    /**
     * Reset all views according to App's state
     */
    private void refreshAll() {
        this.showReaderStateViews();
        final boolean enableLogin = updateLoginState();
        final boolean enableRegistration = updateRegistrationState();
        providerAdapter.setItemsEnabled(enableLogin || enableRegistration);
        updateLoginViews();
    }

    @Override
    public void onPaksReceived(List paks) {
        // This and the other one-line callbacks pass the fragment itself to ActivityDialogs, which
        // does the handling.
        ActivityDialogs.onPaksReceived(this, paks);
    }

    @Override
    public void onRabrsAuthRequired(String authUrl) {
        // refreshAll runs first, so the forms lock while the RABRS_AUTH request is pending. The
        // auth fragment is then stacked into sct_container with a back-stack entry, which
        // onAccountCreated pops.
        refreshAll();
        getChildFragmentManager().beginTransaction().add(R.id.sct_container, RabrsAuthFragment.newInstance(authUrl)).addToBackStack(null).commit();
    }

    @Override
    public void onSocialLoginFailed(String authUrl, String providerId, ApiException e) {
        ActivityDialogs.onSocialLoginFailed(this, authUrl, providerId, e);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the fragment, so its state survives configuration changes.
        // Only on a fresh creation with a registration already pending does the screen open in
        // REGISTRATION; otherwise it keeps the retained or default state.
        ReaderViewModelFactory factory = new ReaderViewModelFactory(this, null);
        viewModel = new ViewModelProvider(this, factory).get(ReaderViewModel.class);
        if (savedInstanceState == null
                && App.getAuthManager().findRequest(AccountEvents.Credential.CredentialAction.REGISTRATION, AccountEvents.Credential.CredentialSource.READER) != null) {
            viewModel.setState(ReaderViewModel.ReaderState.REGISTRATION);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.sct_frag_account_reader, container, false);
    }

    @Override
    public void onPakChanged(final Pak p, boolean selected) {
        ActivityDialogs.onPakChanged(this, p, selected);
    }

    @Override
    public void onSocialNetChanged(@NonNull SocialNet socialNet, boolean enabled) {
        // The enabled flag is not used; the whole screen is redrawn from the auth manager.
        refreshAll();
    }

    @Override
    public void onProviderError(final String providerId, final ApiException e) {
        ActivityDialogs.onProviderError(this, providerId, e);
    }

    @Override
    public void onRegistrationError(final ApiException e) {
        // The refresh comes first so the forms unlock before the dialog; an already-exists error
        // then offers a switch to LOGIN.
        refreshAll();
        showLoginError(e);
    }

    @Override
    public void onNoAccount() {
        ActivityDialogs.onNoAccount(this);
    }

    @Override
    public void onPakError(final ApiException e) {
        ActivityDialogs.onPakError(this, e);
    }

    @Override
    public void onLoginError(final ApiException e) {
        ActivityDialogs.onLoginError(this, e);
    }

    @Override
    public void onProvidersLoaded(final List providers) {
        ActivityDialogs.onProvidersLoaded(this, providers);
    }

    @Override
    public void onAccountCreated(final String login, final String password, final String provider) {
        // The provider and credential are stored in SelectionStore, the RABRS auth fragment is
        // popped (popBackStack only queues the pop), and the account is saved before the
        // confirmation dialog opens.
        SelectionStore.setLastProvider(provider);
        SelectionStore.setLastCredential(password);
        getChildFragmentManager().popBackStack();
        App.getAuthManager().saveAccount(login, password, provider);

        new AlertBuilder(requireActivity())
                .setTitle(R.string.sct_account_registration)
                .setMessage(R.string.sct_account_registered)
                .setNeutralButton(R.string.sct_btn_ok, R.drawable.sct_selector_btn_ok, null)
                .create().show();
    }

    @Override
    public void onPause() {
        // Paired with addListener in onResume; removing it first means no account events reach the
        // fragment once it is paused.
        App.getAuthManager().removeListener(this);
        super.onPause();
    }

    @Override
    public void onLogoutError(ApiException e) {
        // The logout failure dialog comes first; then the advanced fields are cleared and the
        // screen is redrawn so the logout lock is released.
        ErrorMessageHelper.showExceptionMessage(getActivity(), e, R.string.sct_message_logout_failed)
                .setPositiveButton(R.string.sct_btn_ok, R.drawable.sct_selector_btn_ok, null).create()
                .show();
        clearLoginFields();
        refreshAll();
        updateLoginViews();
    }

    @Override
    public void onPakToggled(@NonNull final Pak p, boolean selected) {
        ActivityDialogs.onPakToggled(this, p, selected);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds this fragment as account listener, paired with its removal in onPause. It then reloads
        // providers and refreshes, so the views match the current state from the start.
        App.getAuthManager().addListener(this);
        refreshProviders();
        refreshAll();
    }

    @Override
    public void onCredentialsSaved(final String login, final String password) {
        ActivityDialogs.onCredentialsSaved(this, login, password);
        // the saved password leaves the form, which the pending request had locked
        clearLoginFields();
        refreshAll();
    }

    @Override
    public void onStart() {
        super.onStart();
        // pakEventListener is added here and removed in onStop; the two calls must stay paired.
        App.getReaderManager().addListener(pakEventListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The counterpart of the addListener call in onStart.
        App.getReaderManager().removeListener(pakEventListener);
    }

    @Override
    public void onPakSelected(Pak pak, String login) {
        ActivityDialogs.onPakSelected(this, pak, login);
    }

    @Override
    public void onReaderError(final String login, final ApiException e) {
        ActivityDialogs.onReaderError(this, login, e);
    }

    /**
     * Binds every view, wires the listeners, builds the provider list and sets which top-level
     * container is shown. State observation is attached last, because applyReaderState calls
     * refreshAll, which touches all of these views.
     */
    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        titleText = v.findViewById(R.id.sct_title);
        unauthorizedContainer = v.findViewById(R.id.sct_unauthorized_container);
        // The login and register panels and the hint are looked up inside unauthorizedContainer,
        // not the whole view.
        loginPanel = unauthorizedContainer.findViewById(R.id.sct_login_panel);
        loginPanelAlt = unauthorizedContainer.findViewById(R.id.sct_login_panel_alt);
        loginHintView = unauthorizedContainer.findViewById(R.id.sct_login_hint);
        registerPanel = unauthorizedContainer.findViewById(R.id.sct_register_panel);
        registerPanelAlt = unauthorizedContainer.findViewById(R.id.sct_register_panel_alt);
        loggedOutContainer = v.findViewById(R.id.sct_logged_out_container);
        loggedInPanel = v.findViewById(R.id.sct_logged_in_panel);

        infoButton = v.findViewById(R.id.sct_info);
        headerText = v.findViewById(R.id.sct_header);
        socialUserField = v.findViewById(R.id.sct_user_name);
        socialPasswordField = v.findViewById(R.id.sct_pass_field);
        socialSubmitButton = v.findViewById(R.id.sct_submit);
        forgotPasswordButton = v.findViewById(R.id.sct_forgot_password);
        openAppButton = v.findViewById(R.id.sct_continue);
        providerIconContainer = v.findViewById(R.id.sct_icon_container);
        providerIcon = v.findViewById(R.id.sct_icon);
        providerNameText = v.findViewById(R.id.sct_user);
        socialLoginContainer = v.findViewById(R.id.sct_social_nets);
        loggedInContainer = v.findViewById(R.id.sct_logout);
        rememberCheckBox = v.findViewById(R.id.sct_advanced_options);
        advancedContainer = v.findViewById(R.id.sct_advanced_container);
        loginUserField = v.findViewById(R.id.sct_login_user_name);
        loginPasswordField = v.findViewById(R.id.sct_login_password);
        loginPasswordConfirmField = v.findViewById(R.id.sct_login_confirm);
        registerButton = v.findViewById(R.id.sct_register);
        registrationEmailField = v.findViewById(R.id.sct_reg_email);
        registrationPasswordField = v.findViewById(R.id.sct_reg_password);
        registrationPasswordConfirmField = v.findViewById(R.id.sct_reg_confirm);
        registrationSubmitButton = v.findViewById(R.id.sct_reg_submit);
        registrationTab = v.findViewById(R.id.sct_tab_registration);
        loginTab = v.findViewById(R.id.sct_tab_login);

        // One onClick handler serves all ten of these views and tells them apart by view id.
        infoButton.setOnClickListener(this);
        socialSubmitButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);
        openAppButton.setOnClickListener(this);
        providerIcon.setOnClickListener(this);
        socialLoginContainer.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        registrationSubmitButton.setOnClickListener(this);
        registrationTab.setOnClickListener(this);
        loginTab.setOnClickListener(this);
        rememberCheckBox.setOnCheckedChangeListener(rememberListener);

        // Any default restriction other than NONE gives the collapsed layout: no info button, and
        // the logged-out container instead of the login forms.
        boolean isCollapsedView = DefaultValues.defaultRestriction != AccessLevel.NONE;
        boolean showInfo = !isCollapsedView && VersionOpener.canShowHelp(requireContext());
        infoButton.setVisibility(showInfo ? View.VISIBLE : View.GONE);
        // Initialize RecyclerView
        List<ReaderProvider> providers = SelectionStore.isOpenIdEnabled() ?
                App.getReaderManager().getProviders() :
                Collections.emptyList();
        // The adapter gets the protocol strings from resources as a list, and an empty provider
        // list when OpenID is off.
        String[] protocolValues = getResources().getStringArray(R.array.sct_openid_protocols);
        providerAdapter = new ProviderAdapter(providerIconFactory, Arrays.asList(protocolValues), providers, this);
        providerAdapter.setItemsEnabled(true);
        providerList = v.findViewById(R.id.sct_providers);
        providerList.setVisibility(View.VISIBLE);
        // A flexbox laid out in rows and centred lets provider icons wrap to new lines instead of
        // one scrolling row.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getContext());
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
        providerList.setLayoutManager(flexboxLayoutManager);
        providerList.setAdapter(providerAdapter);

        // Enter or Done on these three last fields submits their form through onEditorAction.
        socialPasswordField.setOnEditorActionListener(this);
        registrationPasswordConfirmField.setOnEditorActionListener(this);
        loginPasswordConfirmField.setOnEditorActionListener(this);

        // With no stored login the unauthorized forms or the logged-out container are shown,
        // depending on collapse; with a login only the logged-in panel is.
        if (TextUtils.isEmpty(App.getReaderAccount().getLogin())) {
            // show login panel
            if (!isCollapsedView) {
                unauthorizedContainer.setVisibility(View.VISIBLE);
                loggedOutContainer.setVisibility(View.GONE);
                loggedInPanel.setVisibility(View.GONE);
                // The default login is filled only on first creation, because on recreation
                // EditText restores what the user had typed.
                if (savedInstanceState == null) {
                    // default identity
                    String defaultLoginName = SelectionStore.getDefaultLogin();
                    if (!TextUtils.isEmpty(defaultLoginName)) {
                        socialUserField.setText(defaultLoginName);
                    }
                }
            } else {
                unauthorizedContainer.setVisibility(View.GONE);
                loggedOutContainer.setVisibility(View.VISIBLE);
                loggedInPanel.setVisibility(View.GONE);
            }
        } else {
            unauthorizedContainer.setVisibility(View.GONE);
            loggedOutContainer.setVisibility(View.GONE);
            loggedInPanel.setVisibility(View.VISIBLE);
        }
        headerText.setText(SelectionStore.isPakSelectionEnabled() ? R.string.sct_select_header_1 : R.string.sct_select_header_2);
        loginHintView.setVisibility(View.VISIBLE);
        viewModel.getState().observe(getViewLifecycleOwner(), this::applyReaderState);
    }

    @Override
    public void onSocialLoginCancelled() {
        refreshAll();
        clearSocialFields();
        clearRegistrationFields();
        boolean loggedIn = !TextUtils.isEmpty(App.getReaderAccount().getLogin());
        unauthorizedContainer.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        loggedOutContainer.setVisibility(View.GONE);
        loggedInPanel.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        if (viewModel.getState().getValue() != ReaderViewModel.ReaderState.LOGIN) {
            viewModel.setState(ReaderViewModel.ReaderState.LOGIN);
        }
    }

    @Override
    public void onLoginStateChanged(boolean isLoggedIn) {
        // a sign-in leaves the forms for the logged-in panel, as onSocialLoginCancelled does
        if (isLoggedIn) {
            onSocialLoginCancelled();
        } else {
            // Without a sign-in the forms stay where they are and are only redrawn.
            refreshAll();
        }
    }

    @Override
    public void onReaderReset() {
        refreshAll();
        clearLoginFields();
        View shownContainer = DefaultValues.defaultRestriction != AccessLevel.NONE ?
                loggedOutContainer :
                unauthorizedContainer;
        shownContainer.setVisibility(View.VISIBLE);
        loggedInPanel.setVisibility(View.GONE);
        String login = SelectionStore.getDefaultLogin();
        if (!TextUtils.isEmpty(login)) {
            socialUserField.setText(login);
        }
    }

    @Override
    public void onAuthUrlReceived(final String authUrl, final String absoluteUrl) {
        ActivityDialogs.onAuthUrlReceived(this, authUrl, absoluteUrl);
    }

    @Override
    public void onKeysReceived(final String login, final String[] providers) {
        ActivityDialogs.onKeysReceived(this, login, providers);
    }

    @Override
    public void onProviderLogin(final String login, final ReaderLoginProvider provider) {
        // The default dialog is shown only for a plain login whose provider type is NONE; every
        // provider login then redraws and clears the registration form.
        if (provider.getType() == SocialNet.NONE) {
            DialogHelper.showDefaultDialog(requireActivity());
        }
        refreshAll(); // renew state
        clearRegistrationFields();
    }

    @Override
    public void onPakListForDialog(final String login, final List paks) {
        ActivityDialogs.onPakListForDialog(this, login, paks);
    }

    @Override
    public void onClick(View v) {
        // Maps each clicked id to its action. The social-nets container opens the logout
        // confirmation, the register button submits the password change, the provider icon opens
        // the gadget screen, and the two tabs set the state directly.
        switch (v.getId()) {
            case R.id.sct_info:
                openLoginHelp();
                break;
            case R.id.sct_submit:
                confirmSocialLogin();
                break;
            case R.id.sct_forgot_password:
                requestPasswordReset();
                break;
            case R.id.sct_continue:
                openLookupApp();
                break;
            case R.id.sct_icon:
                openReaderGadget();
                break;
            case R.id.sct_social_nets:
                confirmLogout();
                break;
            case R.id.sct_register:
                submitLookupPasswordChange();
                break;
            case R.id.sct_reg_submit:
                submitRegistration();
                break;
            case R.id.sct_tab_registration:
                viewModel.setState(ReaderViewModel.ReaderState.REGISTRATION);
                break;
            case R.id.sct_tab_login:
                viewModel.setState(ReaderViewModel.ReaderState.LOGIN);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.sct_pass_field:
                // && binds tighter than ||, so either a hardware Enter key event or the IME Done
                // action submits. Returning true consumes the action; any other key falls through
                // to false and default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmSocialLogin();
                    return true;
                }
                break;
            case R.id.sct_reg_confirm:
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitRegistration();
                    return true;
                }
                break;
            case R.id.sct_login_confirm:
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitLookupPasswordChange();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void onGeneralError(ApiException e) {
        // The error itself isn't shown; the redraw only releases any forms its pending request had
        // locked.
        refreshAll();
    }

    @Override
    public void onReaderPaksUpdated(final List paks) {
        ActivityDialogs.onReaderPaksUpdated(this, paks);
    }

    @Override
    public void onProviderSelected(final ReaderProvider provider) {
        // The remember flag is read at selection time and captured in the action, so the value
        // used is the one from before any confirmation dialog.
        boolean remember = viewModel.shouldRemember();
        Runnable action = () -> loginWithProvider(provider, remember);
        runAfterPakConfirmation(App.getAuthManager().getSelectedPaks(), action);
    }

    @Override
    public void onReaderLoginError(final ApiException e, final ReaderLoginDTO readerCredential) {
        // Redraws first, then branches on the message code. The gadget-limit code opens
        // LoginFailedFragment with the credential's login, password and converted social net. "Not
        // activated" offers to remove the stored login. "Not found" offers Register, which
        // switches to REGISTRATION. Any other code shows the generic message.
        refreshAll();
        String errorCode = e.getMessage();
        if ("exceeded.limit.of.readers.gadget".equals(errorCode)) {
            final LoginFailedFragment dialog = LoginFailedFragment.newInstance(readerCredential.getLogin(), readerCredential.getPassword(), ReaderLoginProvider.createFromExternalValue(readerCredential.getSocnet()), GadgetsActivity.AccountType.READER);
            dialog.show(requireActivity().getSupportFragmentManager(), LoginFailedFragment.TAG);
        } else {
            AlertBuilder alertBuilder;
            if ("reader.is.not.activated".equals(errorCode)) {
                alertBuilder = new AlertBuilder(requireContext())
                        .setTitle(R.string.sct_title_error)
                        .setMessage(R.string.sct_reader_not_activated)
                        .setPositiveButton(R.string.sct_remove_reader_login, R.drawable.sct_selector_btn_ok, view -> removeReaderLogin(readerCredential, view));
            } else if ("reader.not.found".equals(errorCode)) {
                alertBuilder = new AlertBuilder(requireContext())
                        .setTitle(R.string.sct_title_error)
                        .setMessage(R.string.sct_message_reader_is_not_registered)
                        .setNegativeButton(R.string.sct_btn_cancel, R.drawable.sct_selector_btn_cancel, null)
                        .setPositiveButton(R.string.sct_btn_register, R.drawable.sct_selector_btn_login, view -> switchToRegistration(view));
            } else {
                alertBuilder = ErrorMessageHelper.showExceptionMessage(requireActivity(), e, R.string.sct_message_reader_failed_to_login)
                        .setNeutralButton(R.string.sct_btn_ok, R.drawable.sct_selector_btn_ok, null);
            }
            alertBuilder.create().show();
        }
    }

    /**
     * Show error message and refresh the views
     *
     * @param e error occurred
     */
    @Override
    public void onUpdateError(final ApiException e) {
        // Shows the error without a fallback message, then redraws so the forms leave their locked
        // state; the stack trace is printed last.
        ErrorMessageHelper.showExceptionMessage(getActivity(), e, -1)
                .setPositiveButton(R.string.sct_btn_ok, R.drawable.sct_selector_btn_ok, null).create()
                .show();
        refreshAll();
        e.printStackTrace();
    }

    @Override
    public void onRegisterError(ApiException e) {
        // Only the dialog appears; the screen is not redrawn here.
        ErrorMessageHelper.showExceptionMessage(getActivity(), e, R.string.sct_message_failed_to_register)
                .setNeutralButton(R.string.sct_btn_ok, R.drawable.sct_selector_btn_ok, null).create()
                .show();
    }

    @Override
    public void onOfflineChanged(boolean isOffline) {
        ActivityDialogs.onOfflineChanged(this, isOffline);
    }

    @Override
    public void onCredentialsChanged(final String login, final String newPassword) {
        ActivityDialogs.onCredentialsChanged(this, login, newPassword);
    }

    @Override
    public void onSocialLinkResult(String data) {
        ActivityDialogs.onSocialLinkResult(this, data);
    }

    @Override
    public void onSocialError(ApiException e) {
        ActivityDialogs.onSocialError(this, e);
    }

    /**
     * Provides icons for social nets and providers
     */
    public interface ProviderIconFactory {
        /**
         * Create icon for {@code socialNet}
         *
         * @param socialNet   type of social net
         * @param providerExt provider information
         * @return drawable for the icon
         */
        Drawable createIcon(@NonNull SocialNet socialNet, ReaderProvider providerExt);
    }

    @Override
    public void onSocialNetSelected(@NonNull SocialNet socialNet) {
        // Only FACEBOOK, TWITTER and GOOGLEPLUS build an action. Any other net, OPEN_ID or NONE
        // included, leaves action null and nothing happens. The selected paks are read up front
        // for the pak confirmation.
        boolean remember = viewModel.shouldRemember();
        final List<Pak> selectedPaks = App.getAuthManager().getSelectedPaks();
        Runnable action = null;
        switch (socialNet) {
            case FACEBOOK:
                action = () -> loginWithFacebook(remember);
                break;
            case TWITTER:
                action = () -> loginWithTwitter(remember);
                break;
            case GOOGLEPLUS:
                action = () -> loginWithGooglePlus(remember);
                break;
        }
        if (action != null) {
            runAfterPakConfirmation(selectedPaks, action);
        }
    }

    @Override
    public void onDeleteAccountRequested(String provider) {
        // Both the OK button and dismissal collapse the advanced panel, so closing the dialog any
        // way hides it. Fields are cleared and the screen redrawn right away, without waiting for
        // the dialog.
        new AlertBuilder(requireActivity())
                .setTitle(R.string.sct_account_registration)
                .setMessage(R.string.sct_account_deleted)
                .setPositiveButton(R.string.sct_btn_ok, R.drawable.sct_selector_btn_ok,
                        view -> collapseAdvancedOnCancel(view))
                .setOnDismissListener(dialog -> onAdvancedDismissed(dialog))
                .create().show();
        clearLoginFields();
        refreshAll();
    }

    @Override
    public void onNetworkError() {
        // Only the dialog is shown; no refresh or field change follows.
        new AlertBuilder(requireActivity())
                .setTitle(R.string.sct_account_registration)
                .setMessage(R.string.sct_network_error)
                .setPositiveButton(R.string.sct_btn_ok, R.drawable.sct_selector_btn_ok, null)
                .create().show();
    }
}

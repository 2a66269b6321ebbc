/*
 * Shows the form for activating a PAK by login and optional password, and the list of PAKs already
 * held by the document store. The fragment registers with the auth manager while resumed; login,
 * logout and sync calls go out through it, and results come back through the AccountListener
 * callbacks, which unlock the form, refresh the list or pass the event to ActivityDialogs. While a
 * request runs, the form stays disabled until a success or error callback re-enables it. The inner
 * adapter sorts the PAKs by login and binds each row, and a row's switch or actions re-login a
 * reader PAK or confirm its removal.
 */
package de.welralia.lookup.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;
import com.softproduct.mylbw.model.Pak;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.GadgetsActivity;
import de.welralia.lookup.ui.fragment.base.BaseFragment;
import de.welralia.lookup.ui.view.ScheduleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AccountEvents;
import unnamed.ActivityDialogs;
import unnamed.AlertBuilder;
import unnamed.ApiException;
import unnamed.DefaultValues;
import unnamed.ErrorMessageHelper;
import unnamed.Feature;
import unnamed.KeyboardUtils;
import unnamed.Preferences;
import unnamed.RequirementLevel;
import unnamed.StringUtils;
import unnamed.ViewFinder;

public class AccountsPakFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, AccountEvents.AccountListener {

    private TextView infoText;
    private EditText loginField;
    private EditText passwordField;
    private View passwordRow;
    private View addButton;
    private View listContainer;
    private ScheduleView pakList;
    private PakListAdapter adapter;

    /**
     * Sets an empty arguments bundle up front, so code that reads getArguments() gets a bundle
     * rather than null.
     */
    public AccountsPakFragment() {
        setArguments(new Bundle());
    }

    private void clearFields() {
        loginField.setText(null);
        passwordField.setText(null);
    }

    /**
     * Same as the last branch of attemptActivation, run when the reader PAK warning's Add button
     * is pressed. The form stays disabled until a sync or error callback unlocks it.
     */
    private void loginWithPak(String login, String password, View view) {
        setFormEnabled(false);
        App.getAuthManager().loginPak(login, password);
    }

    /**
     * Checks run in a fixed order and only the first match acts: duplicate, then invalid input,
     * then offline, then the reader warning. So a login already in the store gets the
     * already-added message even when the password is missing. The duplicate test ignores case:
     * typing "abc" while the store holds "ABC" counts as present.
     */
    private void attemptActivation() {
        String login = loginField.getText().toString();
        String password = passwordField.getText().toString();
        boolean missingLogin = TextUtils.isEmpty(login);
        // A missing password only counts when the default requirement is REQUIRED; with OPTIONAL
        // or DISABLED an empty password passes.
        boolean missingPassword = RequirementLevel.REQUIRED == DefaultValues.defaultRequirement && TextUtils.isEmpty(password);
        boolean invalidInput = missingLogin || missingPassword;
        AlertBuilder alertBuilder = null;

        boolean exists = false;
        for (Pak pak : App.getDocumentStore().getPaks()) {
            if (pak.getLogin().equalsIgnoreCase(login)) {
                exists = true;
                break;
            }
        }
        if (exists) {
            alertBuilder = ErrorMessageHelper.createMessage(getActivity(), "pak.already.activated", R.string.message_pak_already_added, login)
                    .setPositiveButton(R.string.q_dismiss, R.drawable.ic_check_light_grey_24dp, null);

        } else if (invalidInput) {
            alertBuilder = ErrorMessageHelper.createMessage(getActivity(), "", R.string.errormessage_invalid_input_data)
                    .setPositiveButton(R.string.q_dismiss, R.drawable.ic_check_light_grey_24dp, null);

        } else if (!App.isOnline()) {
            alertBuilder = ErrorMessageHelper.createMessage(getActivity(), "offline", R.string.message_activating_card_needs_internet, login)
                    .setPositiveButton(R.string.q_dismiss, R.drawable.ic_check_light_grey_24dp, null);

        } else if (Preferences.isReaderPakWarningEnabled() && App.getFeatureConfig().isFeatureEnabled(Feature.READER_PAKS)) {
            alertBuilder = new AlertBuilder(requireActivity())
                    .setTitle(R.string.label_warning)
                    .setMessage(R.string.warning_reader_pak)
                    .setPositiveButton(R.string.btn_add, R.drawable.ic_check_light_grey_24dp, (v) -> loginWithPak(login, password, v))
                    .setNegativeButton(R.string.btn_cancel, R.drawable.ic_close_light_grey_24dp, null);
        } else {
            // No dialog on this path, so alertBuilder stays null and the show step below is
            // skipped.
            setFormEnabled(false);
            App.getAuthManager().loginPak(login, password);
        }
        if (alertBuilder != null) {
            alertBuilder.create().show();
        }
    }

    /**
     * Disabled views are also drawn at half alpha, so the locked state can be seen, not only
     * blocked for input.
     */
    private void setViewsEnabled(boolean enabled, View... views) {
        for (View view : views) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    private void setFormEnabled(boolean enabled) {
        setViewsEnabled(enabled, loginField, passwordField, addButton);
    }

    /**
     * When the auth manager still holds a PAK login request, its login and password are shown and
     * the form is locked. Re-entering the screen then cannot start a second request for the same
     * data.
     */
    private void prefillFields() {
        AccountEvents.Credential prefillCredential = App.getAuthManager().findRequest(
                AccountEvents.Credential.CredentialAction.LOGIN, AccountEvents.Credential.CredentialSource.PAK);
        if (prefillCredential != null) {
            setFormEnabled(false);
            loginField.setText(prefillCredential.login);
            passwordField.setText(prefillCredential.password);
        }
    }

    /**
     * An empty store hides the whole list area and leaves the adapter untouched, so it may keep
     * stale items while hidden. Otherwise the adapter gets the list, sorts it and redraws.
     */
    private void refreshPakList() {
        List<Pak> pakList = App.getDocumentStore().getPaks();
        if (pakList.isEmpty()) {
            listContainer.setVisibility(View.GONE);
        } else {
            listContainer.setVisibility(View.VISIBLE);
            adapter.setPaks(pakList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showPakList(List list) {
        ActivityDialogs.showPakList(this, list);
    }

    @Override
    public void showAccountMessage(String message) {
        ActivityDialogs.showAccountMessage(this, message);
    }

    @Override
    public void showServerError(String text, String detail, ApiException error) {
        ActivityDialogs.showServerError(this, text, detail, error);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_accounts_pak, viewGroup, false);
    }

    @Override
    public void onPakUpdated(Pak pak, boolean changed) {
        refreshPakList();
    }

    @Override
    public void onSocialLoginResult(SocialNet socialNet, boolean success) {
        ActivityDialogs.onSocialLoginResult(this, socialNet, success);
    }

    @Override
    public void showPakError(String pakNumber, ApiException error) {
        ActivityDialogs.showPakError(this, pakNumber, error);
    }

    @Override
    public void showPasswordError(ApiException error) {
        ActivityDialogs.showPasswordError(this, error);
    }

    @Override
    public void onSessionEnded() {
        ActivityDialogs.onSessionEnded(this);
    }

    @Override
    public void showNetworkError(ApiException error) {
        ActivityDialogs.showNetworkError(this, error);
    }

    @Override
    public void showAuthError(ApiException error) {
        ActivityDialogs.showAuthError(this, error);
    }

    @Override
    public void showPakErrors(List<Pak> list) {
        refreshPakList();
    }

    @Override
    public void onPause() {
        // This removes the listener that onResume registers, before the super call.
        App.getAuthManager().removeListener(this);
        super.onPause();
    }

    @Override
    public void showLimitError(ApiException error) {
        ActivityDialogs.showLimitError(this, error);
    }

    @Override
    public void onPakSynced(Pak pak, boolean silent) {
        clearFields();
        setFormEnabled(true);
        refreshPakList();
        if (!silent) {
            AlertBuilder builder = new AlertBuilder(requireActivity());
            builder.setTitle(R.string.label_ok);
            // The warning variant of the message needs three things: the reader-PAK feature on, a
            // non-null PAK, and that PAK being a reader. Any other case gets the plain message.
            builder.setMessage(App.getFeatureConfig().isFeatureEnabled(Feature.READER_PAKS) && pak != null && pak.isReader()
                    ? R.string.message_pak_added_with_warning
                    : R.string.message_pak_added);
            builder.setNeutralButton(R.string.q_dismiss, R.drawable.ic_check_light_grey_24dp, null);
            builder.create().show();
        }
    }

    @Override
    public void onResume() {
        // Listener registration is paired with removal in onPause, so callbacks arrive only while
        // the fragment is resumed. Prefill and refresh then run against the current auth and store
        // state.
        super.onResume();
        App.getAuthManager().addListener(this);
        prefillFields();
        refreshPakList();
    }

    @Override
    public void showLoginError(String text, String detail) {
        // Only redraws the rows; the form's enabled state is left as it is.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPakError(Pak pak, String errorCode) {
        // Every PAK error unlocks the form except the one saying the PAK is bound to another
        // reader account; in that case the form stays disabled.
        if (!"pak.is.bound.to.other.reader.account".equals(errorCode)) {
            setFormEnabled(true);
        }
    }

    @Override
    public void showRetryDialog(String text, ApiException error) {
        ActivityDialogs.showRetryDialog(this, text, error);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        infoText = view.findViewById(R.id.info_text);
        loginField = view.findViewById(R.id.loginField);
        passwordField = view.findViewById(R.id.passwordField);
        passwordRow = view.findViewById(R.id.passwordRow);
        addButton = view.findViewById(R.id.add_button);
        listContainer = view.findViewById(R.id.list_container);
        pakList = view.findViewById(R.id.pakList);

        // The add button and the password field's editor action both lead to attemptActivation.
        addButton.setOnClickListener(this);
        passwordField.setOnEditorActionListener(this);

        adapter = new PakListAdapter();
        pakList.setAdapter(adapter);

        // Layout follows the password requirement. DISABLED hides the password row, so the login
        // field must also react to Enter. OPTIONAL and REQUIRED differ only in the password hint.
        // No break is needed after REQUIRED, as it is the last case; any other value leaves the
        // layout's own hints.
        switch (DefaultValues.defaultRequirement) {
            case DISABLED:
                loginField.setHint(R.string.l_enter_pak_only);
                infoText.setText(R.string.info_enter_pak_only);
                passwordRow.setVisibility(View.GONE);
                loginField.setOnEditorActionListener(this);
                break;
            case OPTIONAL:
                loginField.setHint(R.string.l_enter_pak);
                infoText.setText(R.string.info_enter_pak);
                passwordRow.setVisibility(View.VISIBLE);
                passwordField.setHint(R.string.l_enter_password_optional);
                break;
            case REQUIRED:
                loginField.setHint(R.string.l_enter_pak);
                infoText.setText(R.string.info_enter_pak);
                passwordRow.setVisibility(View.VISIBLE);
                passwordField.setHint(R.string.l_enter_password_required);
        }

        loginField.addTextChangedListener(new KeyboardUtils.TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                String workingString = s.toString();
                // Each listed dash is replaced by one ASCII '-', so the text length is unchanged
                // and the saved cursor position is still valid after setText. setText fires this
                // watcher again, but the new text has no such dashes, so the rewrite does not
                // repeat.
                if (StringUtils.containsAny(workingString, '\u2010', '\u2011', '\u2012', '\u2013', '\u2043', '\u2212')) {
                    workingString = workingString.replaceAll("[\\x{2010}\\x{2011}\\x{2012}\\x{2013}\\x{2043}\\x{2212}]", "-"); //change Unicode hyphens and dashes to ascii hyphen
                    // The cursor is read before setText, which moves it, and put back afterwards
                    // so typing goes on at the same place.
                    int cursorPosition = loginField.getSelectionEnd();
                    loginField.setText(workingString);
                    loginField.setSelection(cursorPosition);
                }
            }
        });
    }

    @Override
    public void onReaderLoggedIn() {
        ActivityDialogs.onReaderLoggedIn(this);
    }

    @Override
    public void onReaderLoginResult(boolean success) {
        refreshPakList();
    }

    @Override
    public void onReaderLoggedOut() {
        refreshPakList();
    }

    @Override
    public void showReaderError(String text, String detail) {
        setFormEnabled(true);
    }

    @Override
    public void showAccountsDialog(String login, String[] logins) {
        setFormEnabled(true);
    }

    @Override
    public void onProviderLogin(String text, ReaderLoginProvider provider) {
        ActivityDialogs.onProviderLogin(this, text, provider);
    }

    @Override
    public void showPakListDialog(String text, List list) {
        ActivityDialogs.showPakListDialog(this, text, list);
    }

    @Override
    public void showInfoMessage(String message) {
        ActivityDialogs.showInfoMessage(this, message);
    }

    @Override
    public void onLogout() {
        ActivityDialogs.onLogout(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_button) {
            attemptActivation();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // the key-down event is consumed; activation runs on key-up or the IME action
        switch (textView.getId()) {
            case R.id.passwordField:
                // The password field reacts to a hardware Enter key or the IME Done action.
                // Returning true consumes both the key-down and key-up events, so the key has no
                // other effect in the field.
                if ((null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (null == event || event.getAction() != KeyEvent.ACTION_DOWN) {
                        attemptActivation();
                    }
                    return true;
                }
                break;
            case R.id.loginField:
                // The login field reacts to Enter only when there is no password row (DISABLED).
                // In the other modes Enter there does not submit, and only the IME Done action
                // does.
                if ((RequirementLevel.DISABLED == DefaultValues.defaultRequirement && null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (null == event || event.getAction() != KeyEvent.ACTION_DOWN) {
                        attemptActivation();
                    }
                    return true;
                }
                break;
        }
        // Other fields and actions are not handled, so the system's default editor behavior
        // applies.
        return false;
    }

    @Override
    public void showDocumentError(ApiException error) {
        ActivityDialogs.showDocumentError(this, error);
    }

    @Override
    public void showBoundPaks(List<Pak> list) {
        refreshPakList();
    }

    @Override
    public void onReaderLoginDto(ApiException error, ReaderLoginDTO readerLoginDTO) {
        ActivityDialogs.onReaderLoginDto(this, error, readerLoginDTO);
    }

    @Override
    public void showRetryPrompt(ApiException error) {
        ActivityDialogs.showRetryPrompt(this, error);
    }

    @Override
    public void onAutoSyncChanged(boolean enabled) {
        ActivityDialogs.onAutoSyncChanged(this, enabled);
    }

    @Override
    public void onPakRecovered(ApiException error) {
        ActivityDialogs.onPakRecovered(this, error);
    }

    @Override
    public void onSocialAuthFailed(String text, String detail) {
        ActivityDialogs.onSocialAuthFailed(this, text, detail);
    }

    @Override
    public void onNotified(String message) {
        ActivityDialogs.onNotified(this, message);
    }

    @Override
    public void showLibraryError(ApiException error) {
        ActivityDialogs.showLibraryError(this, error);
    }

    /**
     * Holds the sorted PAK list and binds each row's label, icon, switch and action areas from the
     * PAK's state and any pending logout. Row actions go back through the enclosing fragment's
     * auth manager and dialogs.
     */
    private class PakListAdapter extends BaseAdapter {
        private List<Pak> items = new ArrayList<>();

        private void onSwitchRowClick(final View header, final Pak pak, final View handle) {
            togglePak(header, pak);
        }

        /**
         * PAKs that are null or have no login sort after those with one. Logins compare with
         * String.compareTo, which is case-sensitive: "B" sorts before "a".
         */
        private static int compareByLogin(Pak l, Pak r) {
            if (l == null || l.getLogin() == null) {
                return 1;
            }
            if (r == null || r.getLogin() == null) {
                return -1;
            }
            return l.getLogin().compareTo(r.getLogin());
        }

        /**
         * A PAK is usable only when it is not blocked, is valid and is activated; failing any one
         * of these dims the row.
         */
        private boolean isUsable(Pak pak) {
            return !pak.isBlocked() && pak.isValid() && pak.isActivated();
        }

        private void openPakInGadgets(final Pak pak, final View target) {
            GadgetsActivity.launch(getActivity(), pak.getLogin(), pak.getPassword(), null, GadgetsActivity.AccountType.PAK);
        }

        private void removePak(final Pak pak, final View header, final View handle) {
            // The row is rebound at once, so the pending-logout credential the auth manager now
            // holds switches the row to its logout layout.
            App.getAuthManager().logoutPak(pak.getLogin());
            bindView(header, pak);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Assumes position is within getCount; the list is indexed directly.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable when the list is re-sorted.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; bindView resets every visible property and
            // listener, so nothing from the earlier PAK remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_accounts_pak, parent, false);

            }
            return bindView(convertView, getItem(position));
        }

        /**
         * Only ACTION_UP is handled. It resets the switch to the PAK's own state and returns true,
         * so the Switch never toggles itself; the PAK then decides through togglePak. Other touch
         * actions return false and the Switch handles them as usual.
         */
        private boolean onSwitchTouch(final Pak pak, final Switch switchWidget, final View header, final View target, final MotionEvent event) {
            boolean stop = false;
            if (MotionEvent.ACTION_UP == event.getAction()) {
                updateCheckStates(pak, switchWidget);
                stop = true;
                togglePak(header, pak);
            }

            return stop;
        }

        public void setPaks(List<Pak> paks) {
            items = paks;
            // Sorts the very list passed in, in place, since items is that same list and not a
            // copy.
            Collections.sort(items, (l, r) -> compareByLogin(l, r));
        }

        private void togglePak(View header, final Pak pak) {
            // With the reader-PAK feature on, a reader PAK that is not usable is logged in again
            // with its stored credentials. Any other PAK gets a removal confirmation instead.
            if (App.getFeatureConfig().isFeatureEnabled(Feature.READER_PAKS) && pak.isReader() && !isUsable(pak)) {
                App.getAuthManager().loginPak(pak.getLogin(), pak.getPassword());
            } else {
                AlertBuilder dialogBuilder = new AlertBuilder(requireActivity())
                    .setTitle(R.string.label_rm_account)
                    .setMessage(getString(R.string.message_really_rm_account, pak.getLogin()))
                    .setPositiveButton(R.string.btn_remove, R.drawable.ic_check_light_grey_24dp, (v) -> removePak(pak, header, v))
                    .setNegativeButton(R.string.q_cancel, R.drawable.ic_close_light_grey_24dp, null);
                dialogBuilder.create().show();
            }
        }

        /**
         * Sets color, alpha and enabled state from usability, then picks which action area shows.
         * A pending logout hides the plain action row. A reader PAK always shows the switch, which
         * is disabled and dimmed during logout. A non-reader PAK shows the plain action row when
         * idle, or the other actions container during logout.
         */
        private View bindView(final View view, Object object) {
            final Pak pak = (Pak) object;
            final View header = ViewFinder.find(view, R.id.row_header);
            final ImageView pakIcon = ViewFinder.find(view, R.id.icon);
            final TextView loginLabel = ViewFinder.find(view, R.id.label_login);
            final View actionsContainer = ViewFinder.find(view, R.id.switch_row_container);
            final View pakActionsContainer = ViewFinder.find(view, R.id.actions_container);
            final Switch switchWidget = ViewFinder.find(view, R.id.switch_widget);

            loginLabel.setText(pak.getLogin());
            Resources res = getResources();

            if (isUsable(pak)) {
                loginLabel.setTextColor(res.getColor(R.color.fab_text_color_selector));
                pakIcon.setAlpha(1.0f);
                header.setEnabled(true);
            } else {
                // An unusable reader PAK gets the warning color; other unusable PAKs get the
                // invalid color.
                loginLabel.setTextColor(pak.isReader()
                    ? res.getColor(R.color.fab_text_color_selector_warning)
                    : res.getColor(R.color.fab_text_color_selector_invalid));

                pakIcon.setAlpha(.5f);
                header.setEnabled(false);
            }
            // Both the action container and the switch show the same state: selected or checked
            // unless the PAK is a blocked reader PAK with the feature on.
            updateCheckStates(pak, actionsContainer, switchWidget);

            // Listeners are set again on every bind, so a recycled row never fires for the PAK it
            // showed before.
            pakIcon.setOnClickListener((target) -> { openPakInGadgets(pak, target); });
            actionsContainer.setOnClickListener((target) -> { onSwitchRowClick(view, pak, target); });
            switchWidget.setOnTouchListener((target, event) -> { return onSwitchTouch(pak, switchWidget, view, target, event); });

            AccountEvents.Credential pendingLogout = App.getAuthManager().findCredential(
                    AccountEvents.Credential.CredentialAction.LOGOUT, AccountEvents.Credential.CredentialSource.PAK, pak.getLogin());

            boolean isReaderPak = pak.isReader();
            if (pendingLogout != null) {
                actionsContainer.setVisibility(View.GONE);
                if (isReaderPak) {
                    pakActionsContainer.setVisibility(View.GONE);
                    switchWidget.setVisibility(View.VISIBLE);
                    switchWidget.setEnabled(false);
                    switchWidget.setAlpha(0.5f);
                } else {
                    pakActionsContainer.setVisibility(View.VISIBLE);
                    switchWidget.setVisibility(View.GONE);
                }
            } else {
                if (isReaderPak) {
                    actionsContainer.setVisibility(View.GONE);
                    pakActionsContainer.setVisibility(View.GONE);
                    switchWidget.setVisibility(View.VISIBLE);
                    switchWidget.setEnabled(true);
                    switchWidget.setAlpha(1.f);
                } else {
                    actionsContainer.setVisibility(View.VISIBLE);
                    pakActionsContainer.setVisibility(View.GONE);
                    switchWidget.setVisibility(View.GONE);
                }
            }
            return view;
        }

        private void updateCheckStates(Pak pak, View... views) {
            // Non-reader PAKs, or any PAK with the feature off, always count as OK. Only a blocked
            // reader PAK turns the state off.
            boolean readerOK = true;
            if (App.getFeatureConfig().isFeatureEnabled(Feature.READER_PAKS) && pak.isReader()) {
                readerOK = !pak.isBlocked();
            }
            for (View v : views) {
                // A Switch or other CompoundButton shows the state as checked; plain views such as
                // the container show it as selected.
                if (v instanceof CompoundButton) {
                    ((CompoundButton) v).setChecked(readerOK);
                } else {
                    v.setSelected(readerOK);
                }
            }
        }
    }
}

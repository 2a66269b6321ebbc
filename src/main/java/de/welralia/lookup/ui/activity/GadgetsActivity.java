/*
 * Lists the gadgets tied to one account and lets the user remove one after confirming. launch
 * packs the account name, password, AccountType and optional login provider into intent extras,
 * and onCreate reads them back. That data then chooses which App.getAuthManager() calls run.
 * onResume starts a load and shows the loading view. The overridden BaseActivity callbacks then
 * fill the adapter or show an alert, each guarded by the account type. Four of the six callbacks
 * also hide the loading view. onCreate must call findViews before setupContent, because
 * setupContent uses the views that findViews looks up.
 */
package de.welralia.lookup.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.softproduct.mylbw.api.impl.dto.GadgetNameAndMac;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.base.BaseActivity;

import java.util.List;

import unnamed.AccountEvents;
import unnamed.AlertBuilder;
import unnamed.ApiException;
import unnamed.ErrorMessageHelper;
import unnamed.GadgetListAdapter;
import unnamed.Preferences;

public class GadgetsActivity extends BaseActivity {

    /**
     * Keys shared by launch, which writes them, and onCreate, which reads them; renaming one side
     * only makes onCreate read missing extras.
     */
    private static final String EXTRA_ACCOUNT_NAME = "EXTRA_ACCOUNT_NAME";
    private static final String EXTRA_ACCOUNT_PASSWORD = "EXTRA_ACCOUNT_PASSWORD";
    private static final String EXTRA_ACCOUNT_TYPE = "EXTRA_ACCOUNT_TYPE";
    private static final String EXTRA_ACCOUNT_LOGIN_PROVIDER = "EXTRA_ACCOUNT_LOGIN_PROVIDER";
    private static final String EXTRA_ACCOUNT_LOGIN_PROVIDER_ID = "EXTRA_ACCOUNT_LOGIN_PROVIDER_ID";

    /**
     * Copied from the intent in onCreate; the name and password are passed back to every
     * auth-manager load and remove call below.
     */
    private String accountName;
    private String accountPassword;
    private AccountType accountType;
    /**
     * Stays null when launch got no provider; setupContent then labels the screen with
     * accountName.
     */
    private ReaderLoginProvider loginProvider;

    private TextView accountLabel;

    /**
     * setLoading toggles these two as a pair, so exactly one of them is visible at a time.
     */
    private View loadingView;
    private View resultView;

    private ListView gadgetList;
    private GadgetListAdapter gadgetAdapter;

    private View backButton;

    /**
     * Decides which auth-manager methods run and which callbacks update the list; it travels as a
     * Serializable extra.
     */
    public enum AccountType {
        PAK,
        READER
    }

    /**
     * The back button is in the action bar's custom view that setupActionBar installs, not in the
     * activity layout, so it is found through the action bar.
     */
    private void findViews() {
        backButton = getSafeActionBar().getCustomView().findViewById(R.id.actionbar_back_button);

        accountLabel = findViewById(R.id.gadget_account_label);

        gadgetList = findViewById(R.id.gadget_list);

        loadingView = findViewById(R.id.gadget_loading_view);
        resultView = findViewById(R.id.gadget_result_view);
    }

    /**
     * Maps the screen's AccountType to the credential source the auth manager keys its requests
     * by; a null accountType makes the switch throw NullPointerException.
     */
    private AccountEvents.Credential.CredentialSource getAccountSourceType() {
        AccountEvents.Credential.CredentialSource type = null;

        switch (accountType) {
            case PAK:
                type = AccountEvents.Credential.CredentialSource.PAK;
                break;
            case READER:
                type = AccountEvents.Credential.CredentialSource.READER;
                break;
        }

        return type;
    }

    private void refreshLoadingState() {
        // A non-null request means a gadget load for this source is still running, so the spinner
        // stays up; null shows the result view.
        boolean loading = App.getAuthManager().findRequest(AccountEvents.Credential.CredentialAction.LOADING_GADGETS, getAccountSourceType()) != null;
        setLoading(loading);
    }

    private void setupContent() {
        // When a provider other than NONE is set, the stored reader account name from Preferences
        // is shown instead of the name from the intent.
        if(loginProvider==null || loginProvider.getType()==SocialNet.NONE)
            accountLabel.setText(getString(R.string.gadget_account_label_template, accountName));
        else {
            accountLabel.setText(getString(R.string.gadget_account_label_template, Preferences.getReaderAccountName()));
        }

        gadgetAdapter = new GadgetListAdapter(this);

        gadgetList.setAdapter(gadgetAdapter);
        // Row clicks arrive through the adapter's disassociate listener; onItemClicked maps the
        // clicked view back to its item.
        gadgetAdapter.setDisassociateListener(itemClickListener);

        backButton.setOnClickListener(backClickListener);

        // Sets the initial state from pending requests; onResume then forces loading on when it
        // starts a new load.
        refreshLoadingState();
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void onItemClicked(View v) {
        // getPositionForView counts header rows, so the header count is subtracted; with one
        // header, list position 3 is adapter item 2.
        int position = gadgetList.getPositionForView(v);

        GadgetNameAndMac gadget = (GadgetNameAndMac) gadgetAdapter.getItem(position - gadgetList.getHeaderViewsCount());

        // Removal only happens if the user confirms; the listener carries the chosen gadget.
        showConfirmDialog(new GadgetClickListener(gadget));
    }

    /**
     * true (loading) shows loadingView and hides resultView; false does the reverse.
     */
    private void setLoading(boolean loading) {
        if(!loading) {
            loadingView.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);


        } else {
            loadingView.setVisibility(View.VISIBLE);
            resultView.setVisibility(View.GONE);
        }
    }

    private void showConfirmDialog(View.OnClickListener listener) {
        AlertBuilder builder = new AlertBuilder(this);
        builder.setTitle(R.string.dialog_title_confirm);
        builder.setMessage(R.string.gadget_account_msg_confirm);
        builder.setPositiveButton(R.string.button_text_yes, R.drawable.ic_dialog_approved, listener);
        // Cancel has a null listener, so it just closes the dialog and nothing is removed.
        builder.setNegativeButton(R.string.button_text_cancel, R.drawable.ic_dialog_cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void launch(Context context, String accountName, String accountPassword, ReaderLoginProvider loginProvider, AccountType type) {
        Intent i = new Intent(context, GadgetsActivity.class);
        i.putExtra(EXTRA_ACCOUNT_NAME, accountName);
        i.putExtra(EXTRA_ACCOUNT_PASSWORD, accountPassword);
        // Provider extras are written only for a non-null provider; onCreate detects them with
        // hasExtra.
        if(loginProvider!=null) {
            i.putExtra(EXTRA_ACCOUNT_LOGIN_PROVIDER, loginProvider.getType());
            i.putExtra(EXTRA_ACCOUNT_LOGIN_PROVIDER_ID, loginProvider.getProviderId());
        }
        i.putExtra(EXTRA_ACCOUNT_TYPE, type);

        context.startActivity(i);
    }

    /**
     * updateGadgets and setGadgets are the only place in this class where the adapter's data is
     * replaced.
     */
    private void updateGadgets(List<GadgetNameAndMac> list) {
        gadgetAdapter.setGadgets(list);
        gadgetAdapter.notifyDataSetChanged();
    }

    @Override
    public void showPakList(List<GadgetNameAndMac> gadgets) {
        super.showPakList(gadgets);

        // A PAK screen ignores this list but still hides the spinner.
        if(accountType==AccountType.READER) {
            updateGadgets(gadgets);
        }

        setLoading(false);
    }

    @Override
    public void showServerError(String accountName, String errorMessage, ApiException exception) {
        super.showServerError(accountName, errorMessage, exception);

        // Only PAK screens show this alert, and only for errors that are not reader-login errors;
        // unlike most callbacks here, this one leaves the loading state as it is.
        if(accountType==AccountType.PAK  && !ErrorMessageHelper.isReaderLoginError(exception)) {
            gadgetAdapter.notifyDataSetChanged();

            AlertBuilder builder = ErrorMessageHelper.showExceptionMessage(this, exception, -1, accountName);
            builder.setNeutralButton(R.string.button_text_ok, R.drawable.ic_dialog_approved, null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        // Installs the back-button layout that findViews searches for actionbar_back_button.
        getSafeActionBar().setCustomView(R.layout.actionbar_back_view);
    }

    @Override
    public void showPakError(String accountName, ApiException exception) {
        super.showPakError(accountName, exception);

        // Same alert as showServerError for PAK screens, but this callback also hides the spinner.
        if(accountType==AccountType.PAK && !ErrorMessageHelper.isReaderLoginError(exception)) {
            gadgetAdapter.notifyDataSetChanged();

            AlertBuilder builder = ErrorMessageHelper.showExceptionMessage(this, exception, -1, accountName);
            builder.setNeutralButton(R.string.button_text_ok, R.drawable.ic_dialog_approved, null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        setLoading(false);
    }

    @Override
    public void showNetworkError(ApiException exception) {
        super.showNetworkError(exception);

        // Network errors are shown only on READER screens and are built without an account name;
        // the spinner is cleared for either type.
        if(accountType==AccountType.READER && !ErrorMessageHelper.isReaderLoginError(exception)) {
            AlertBuilder builder = ErrorMessageHelper.showExceptionMessage(this, exception, -1);
            builder.setNeutralButton(R.string.button_text_ok, R.drawable.ic_dialog_approved, null);

            AlertDialog dialog = builder.create();
            dialog.show();

            gadgetAdapter.notifyDataSetChanged();
        }

        setLoading(false);
    }

    @Override
    public void showRetryDialog(String accountName, ApiException exception) {
        super.showRetryDialog(accountName, exception);

        // READER counterpart of the PAK error alert; the loading state is not changed here.
        if(accountType==AccountType.READER && !ErrorMessageHelper.isReaderLoginError(exception)) {
            gadgetAdapter.notifyDataSetChanged();

            AlertBuilder builder = ErrorMessageHelper.showExceptionMessage(this, exception, -1);
            builder.setNeutralButton(R.string.button_text_ok, R.drawable.ic_dialog_approved, null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void showPakListDialog(String accountName, List<GadgetNameAndMac> gadgets) {
        super.showPakListDialog(accountName, gadgets);

        // The callback names an account, so a PAK screen takes the list only if it is for its own
        // account; a list for another account leaves the adapter unchanged but still hides the
        // spinner.
        if(accountType==AccountType.PAK && accountName.equals(this.accountName)) {
            updateGadgets(gadgets);
        }

        setLoading(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gadgets);

        accountType = (AccountType) getIntent().getSerializableExtra(EXTRA_ACCOUNT_TYPE);
        accountName = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
        accountPassword = getIntent().getStringExtra(EXTRA_ACCOUNT_PASSWORD);
        // OPEN_ID providers are rebuilt from their id string, and every other SocialNet from the
        // enum value alone.
        if(getIntent().hasExtra(EXTRA_ACCOUNT_LOGIN_PROVIDER)) {
            SocialNet socialNet = (SocialNet) getIntent().getSerializableExtra(EXTRA_ACCOUNT_LOGIN_PROVIDER);
            if(socialNet==SocialNet.OPEN_ID) {
                String providerId = getIntent().getStringExtra(EXTRA_ACCOUNT_LOGIN_PROVIDER_ID);
                loginProvider = new ReaderLoginProvider(providerId);
            } else {
                loginProvider = new ReaderLoginProvider(socialNet);
            }
        }

        // findViews has to come first, because setupContent uses the label, list and back button.
        findViews();
        setupContent();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Starts a new load on every resume, so coming back to the screen refreshes the list; a
        // list or error callback later hides the loading view.
        switch(accountType) {
            case PAK:
                App.getAuthManager().loadPakGadgets(accountName, accountPassword);
                break;
            case READER:
                App.getAuthManager().loadReaderGadgets(accountName, accountPassword, loginProvider);
                break;
        }
        setLoading(true);

        super.onResume();
    }

    @Override
    public void onSocialAuthFailed(String login,String message) {
        super.onSocialAuthFailed(login,message);
        // For PAK screens, a failed social auth triggers another gadget load; READER screens get
        // only the base behaviour.
        if(accountType==AccountType.PAK) {
            App.getAuthManager().loadPakGadgets(accountName, accountPassword);
        }
    }

    @Override
    public void onNotified(String message) {
        super.onNotified(message);
        // READER screens reload their gadgets after any notification; the loading view is not
        // shown again for this reload.
        if(accountType==AccountType.READER) {
            App.getAuthManager().loadReaderGadgets(accountName, accountPassword, loginProvider);
        }
    }

    /**
     * Confirm-button listener bound to one gadget. It removes the gadget by its getIfv value; note
     * that removeReaderGadget takes that value first, while removePakGadget takes it last.
     */
    private class GadgetClickListener implements View.OnClickListener {

        private GadgetNameAndMac gadget;

        GadgetClickListener(GadgetNameAndMac gadget) {
            this.gadget = gadget;
        }

        @Override
        public void onClick(View v) {

            switch(accountType) {
                case PAK:
                    App.getAuthManager().removePakGadget(accountName, accountPassword, gadget.getIfv());
                    break;
                case READER:
                    App.getAuthManager().removeReaderGadget(gadget.getIfv(), accountName, accountPassword, loginProvider);
                    break;
            }

            // Only redraws the current rows; this class replaces the adapter's data only through
            // updateGadgets.
            gadgetAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Field initializers run while the activity is constructed, before onCreate, so both listeners
     * exist when setupContent attaches them.
     */
    private View.OnClickListener backClickListener = v -> onCloseClicked(v);

    private View.OnClickListener itemClickListener = v -> onItemClicked(v);

}

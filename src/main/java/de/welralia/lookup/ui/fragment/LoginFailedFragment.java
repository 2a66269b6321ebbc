/*
 * Carries the failed account's data through the fragment arguments and rebuilds it in
 * onCreateDialog, which also picks the message text by account type and wires the OK button to the
 * retry handler.
 */
package de.welralia.lookup.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.GadgetsActivity;
import de.welralia.lookup.ui.fragment.base.BaseDialogFragment;

import java.util.Objects;

import unnamed.AlertBuilder;

/**
 * Dialog shown after a failed login; its button reopens the login screen
 * with the account data passed in the arguments.
 */
public class LoginFailedFragment extends BaseDialogFragment {

    public static final String TAG = LoginFailedFragment.class.getSimpleName();

    private ReaderLoginProvider loginProvider;
    private GadgetsActivity.AccountType accountType;
    private String accountName;
    private String accountPassword;

    private View.OnClickListener retryListener = view -> onRetryClicked(view);

    /**
     * PAK logins get a message that includes the account name, READER logins get a fixed text, and
     * any other type returns null.
     */
    private String getMessage() {
        switch (accountType) {
            case PAK:
                return getResources().getString(R.string.pak_login_error, accountName);
            case READER:
                return getResources().getString(R.string.reader_login_error);
            default:
                return null;
        }
    }

    private void onRetryClicked(View view) {
        GadgetsActivity.launch(getActivity(), accountName, accountPassword, loginProvider, accountType);
    }

    /**
     * The login provider is stored as its type plus its provider id; when it is null, both keys
     * are left out and no provider is rebuilt.
     */
    public static LoginFailedFragment newInstance(String accountName, String accountPassword, ReaderLoginProvider loginProvider, GadgetsActivity.AccountType accountType) {
        LoginFailedFragment fragment = new LoginFailedFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_ACCOUNT_NAME", accountName);
        args.putString("EXTRA_ACCOUNT_PASSWORD", accountPassword);
        if (loginProvider != null) {
            args.putSerializable("EXTRA_ACCOUNT_LOGIN_PROVIDER", loginProvider.getType());
            args.putString("EXTRA_ACCOUNT_LOGIN_PROVIDER_ID", loginProvider.getProviderId());
        }
        args.putSerializable("EXTRA_ACCOUNT_TYPE", accountType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Throws at once if the fragment has no arguments; newInstance always sets them.
        Objects.requireNonNull(args);

        accountName = args.getString("EXTRA_ACCOUNT_NAME");
        accountPassword = getArguments().getString("EXTRA_ACCOUNT_PASSWORD");
        if (getArguments().containsKey("EXTRA_ACCOUNT_LOGIN_PROVIDER")) {
            SocialNet type = (SocialNet) getArguments().getSerializable("EXTRA_ACCOUNT_LOGIN_PROVIDER");
            // An OPEN_ID provider is rebuilt from its stored provider id; every other type is
            // rebuilt from the type alone.
            if (type == SocialNet.OPEN_ID) {
                String providerId = getArguments().getString("EXTRA_ACCOUNT_LOGIN_PROVIDER_ID");
                loginProvider = new ReaderLoginProvider(providerId);
            } else {
                loginProvider = new ReaderLoginProvider(type);
            }
        }
        // accountType must be read before the builder runs, since getMessage switches on it.
        accountType = (GadgetsActivity.AccountType) getArguments().getSerializable("EXTRA_ACCOUNT_TYPE");

        return new AlertBuilder(requireActivity())
                .setTitle(R.string.login_error_title)
                .setMessage(getMessage())
                .setPositiveButton(R.string.ok, R.drawable.ic_check_grey600_36dp, retryListener)
                .create();
    }
}

package de.welralia.lookup.ui.fragment.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.softproduct.mylbw.api.impl.dto.SocialNet;

import signin.SocialSignIn;
import signin.WebSignIn;

/**
 * The web sign-in of the RABRS provider, shown over the reader account screen (its parent
 * fragment, the listener). The provider's pages come from the web sign-in (signin.WebSignIn, under
 * the provider id "RABRS"); the account it hands back goes to onAccountCreated, which removes this
 * fragment. A cancelled sign-in removes the fragment and tells onSocialLoginCancelled.
 */
public class RabrsAuthFragment extends Fragment {

    public interface RabrsAuthListener {
        void onAccountCreated(String login, String password, String provider);

        void onSocialLoginCancelled();
    }

    private static final String ARG_AUTH_URL = "ARG_AUTH_URL";

    public static RabrsAuthFragment newInstance(String authUrl) {
        RabrsAuthFragment fragment = new RabrsAuthFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AUTH_URL, authUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sign-in starts only on first creation. It is not started again when the fragment is
        // restored from saved state.
        if (savedInstanceState == null) {
            WebSignIn.signIn(requireActivity(), SocialNet.RABRS.name(), new SocialSignIn.Callback() {
                @Override
                public void onSignedIn(String login, String secret) {
                    // The listener is looked up when the callback arrives. A result that comes
                    // after the fragment is detached, or under a parent that is not a listener, is
                    // dropped.
                    RabrsAuthListener listener = getListener();
                    if (listener != null) {
                        // The secret goes on as the password, with the provider name as the
                        // provider.
                        listener.onAccountCreated(login, secret, SocialNet.RABRS.name());
                    }
                }

                @Override
                public void onCancelled() {
                    RabrsAuthListener listener = getListener();
                    if (listener != null) {
                        // popBackStack is asynchronous, so the fragment is still in place while
                        // onSocialLoginCancelled runs.
                        getParentFragmentManager().popBackStack();
                        listener.onSocialLoginCancelled();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        // A clickable view keeps touches from reaching the screen beneath.
        view.setClickable(true);
        return view;
    }

    /** The parent fragment while this fragment is added, else null. */
    private RabrsAuthListener getListener() {
        if (isAdded() && getParentFragment() instanceof RabrsAuthListener) {
            return (RabrsAuthListener) getParentFragment();
        }
        return null;
    }
}

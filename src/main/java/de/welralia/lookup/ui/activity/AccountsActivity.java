package de.welralia.lookup.ui.activity;

import android.os.Bundle;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.base.BaseActivity;
import de.welralia.lookup.ui.fragment.AccountsPakFragment;
import de.welralia.lookup.ui.fragment.reader.AccountsReaderFragment;

/**
 * The accounts screen: the licence codes (AccountsPakFragment) beside the reader account
 * (AccountsReaderFragment). The account results that the fragments do not show themselves (errors,
 * the device limit) are shown by BaseActivity.
 */
public class AccountsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        // The custom view here must already be the back view that setupActionBar set.
        getSafeActionBar().getCustomView().findViewById(R.id.actionbar_back_button)
                .setOnClickListener(v -> finish());

        // After recreation, the fragment manager restores both fragments. Adding them again would
        // show each one twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.accounts_pak_container, new AccountsPakFragment())
                    .add(R.id.accounts_reader_container, new AccountsReaderFragment(), AccountsReaderFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        getSafeActionBar().setCustomView(R.layout.actionbar_back_view);
    }
}

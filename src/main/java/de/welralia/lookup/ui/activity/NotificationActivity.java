/*
 * Shows the text from the intent in a dialog titled with the app name, and finishes the activity
 * once that dialog is dismissed. createIntent only builds and returns the intent and leaves
 * starting it to the caller.
 */
package de.welralia.lookup.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.base.BaseActivity;

import unnamed.AlertBuilder;

public class NotificationActivity extends BaseActivity implements DialogInterface.OnDismissListener {

    private static final String EXTRA_NOTIFICATION_TEXT = "EXTRA_NOTIFICATION_TEXT";

    public static Intent createIntent(Context context, String text) {
        Intent i = new Intent(context, NotificationActivity.class);
        i.putExtra(EXTRA_NOTIFICATION_TEXT, text);

        return i;
    }

    /**
     * Left empty so the base class's action-bar setup does not run for this dialog-only screen.
     */
    @Override
    protected void setupActionBar() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String text = getIntent().getStringExtra(EXTRA_NOTIFICATION_TEXT);

        AlertBuilder builder = new AlertBuilder(this);
        builder.setMessage(text);
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton(R.string.button_text_ok, R.drawable.ic_dialog_approved, null);

        AlertDialog dialog = builder.create();
        // The activity is its own dismiss listener, so OK or any other dismissal finishes it.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

}

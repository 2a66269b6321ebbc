/*
 * Shows a title and message telling the user the reading session is ending, and terminates it
 * through the reading manager when the user confirms or cancels the dialog. Both texts come from
 * the arguments and must be present.
 */
package de.welralia.lookup.ui.fragment.concuurentreading;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import java.util.Objects;

import unnamed.AlertBuilder;

public class TerminatingDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String TAG = "TerminatingDialogFragment";

    /**
     * Both strings go into the arguments, so the dialog rebuilds the same texts after recreation.
     */
    public static void showTerminatingMessage(String title, String message, FragmentManager fragmentManager) {

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);

        TerminatingDialogFragment fragment = new TerminatingDialogFragment();
        fragment.setArguments(args);
        fragment.show(fragmentManager, TAG);
    }

    private void terminateSession() {
        App.getReadingManager().terminateReading();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = requireArguments().getString(ARG_TITLE);
        // Missing arguments fail here with a NullPointerException instead of producing an empty
        // alert.
        Objects.requireNonNull(title);

        String message = requireArguments().getString(ARG_MESSAGE);
        Objects.requireNonNull(message);

        return new AlertBuilder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.text_button_ok, R.drawable.ic_dialog_ok, this::onConfirmClick)
            .create();
    }

    private void onConfirmClick(View view) {
        terminateSession();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Cancelling ends the session as well, so backing out does not leave it running.
        terminateSession();
    }
}

package de.welralia.lookup.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

/**
 * Asks whether to join the annotation group that another reader shares (a pushed message). Joining
 * subscribes with the sender's code, the group's share link.
 */
public class SubscribeToAnnotationGroupDialog extends DialogFragment {

    /**
     * The tag under which showDialog adds the dialog; isShowing and dismissExisting find it only
     * through this tag.
     */
    private static final String TAG = SubscribeToAnnotationGroupDialog.class.getSimpleName();
    private static final String ARG_SENDER_NAME = "ARG_SENDER_NAME";
    private static final String ARG_SENDER_CODE = "ARG_SENDER_CODE";
    private static final String ARG_SUBJECT = "ARG_SUBJECT";

    /**
     * showDialog itself never checks, so a caller that wants only one dialog asks here first.
     */
    public static boolean isShowing(FragmentManager fm) {
        return fm.findFragmentByTag(TAG) != null;
    }

    public static void showDialog(String senderName, String senderCode, String subject, FragmentManager fm) {
        Bundle args = new Bundle();
        args.putString(ARG_SENDER_NAME, senderName);
        args.putString(ARG_SENDER_CODE, senderCode);
        args.putString(ARG_SUBJECT, subject);
        SubscribeToAnnotationGroupDialog dialog = new SubscribeToAnnotationGroupDialog();
        dialog.setArguments(args);
        dialog.show(fm, TAG);
    }

    public static void dismissExisting(FragmentManager fm) {
        Fragment fragment = fm.findFragmentByTag(TAG);
        // The instanceof test also skips a null result. dismissAllowingStateLoss does not throw
        // when the state was already saved.
        if (fragment instanceof SubscribeToAnnotationGroupDialog) {
            ((SubscribeToAnnotationGroupDialog) fragment).dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The lambda captures this value, so Join hands subscribeGroup exactly what was stored, or
        // null if the argument was missing.
        String senderCode = args.getString(ARG_SENDER_CODE);
        String message = getString(R.string.subscribe_group_message, args.getString(ARG_SENDER_NAME),
                args.getString(ARG_SUBJECT));
        // The negative button has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.export_annotations_subject)
                .setMessage(message)
                .setPositiveButton(R.string.subscribe_group_join,
                        (dialog, which) -> App.getLoginStore().subscribeGroup(senderCode))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}

package de.welralia.lookup.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the reader tick the annotation groups of one annotation. The result is the ticked group
 * uuids and the annotation's uuid. The listener is not kept over a recreation: the host sets it
 * again by tag (restoreListener / attachListener). The panel and the annotations list call the same
 * API under two sets of names (show/restoreListener/Listener and
 * showPicker/attachListener/OnGroupsPickedListener).
 */
public class AnnotationGroupPickerFragment extends DialogFragment {

    /**
     * Both entry points share this tag, so find returns the shown picker whichever listener kind
     * it was given.
     */
    private static final String TAG = AnnotationGroupPickerFragment.class.getSimpleName();
    private static final String ARG_GROUP_IDS = "ARG_GROUP_IDS";
    private static final String ARG_ANNOTATION_UUID = "ARG_ANNOTATION_UUID";
    private static final String STATE_CHECKED = "STATE_CHECKED";

    private Listener listener;
    private OnGroupsPickedListener pickedListener;

    private List<Group> groups;
    private boolean[] checked;

    public interface Listener {
        void onGroupsSelected(List<String> groupIds, String annotationUuid);
    }

    public interface OnGroupsPickedListener {
        void onGroupsPicked(List<String> groupUuids, String annotationUuid);
    }

    public static void show(List<String> groupIds, String annotationUuid, Listener listener, FragmentManager fm) {
        AnnotationGroupPickerFragment picker = newInstance(groupIds, annotationUuid);
        // Kept only in a field: after a recreation it is null until the host calls
        // restoreListener.
        picker.listener = listener;
        picker.show(fm, TAG);
    }

    public static void showPicker(List<String> groupUuids, String annotationUuid, OnGroupsPickedListener listener,
                                  FragmentManager fm) {
        AnnotationGroupPickerFragment picker = newInstance(groupUuids, annotationUuid);
        picker.pickedListener = listener;
        picker.show(fm, TAG);
    }

    /** Returns false when no picker is shown. */
    public static boolean restoreListener(Listener listener, FragmentManager fm) {
        AnnotationGroupPickerFragment picker = find(fm);
        if (picker == null) {
            return false;
        }
        picker.listener = listener;
        return true;
    }

    /** Returns false when no picker is shown. */
    public static boolean attachListener(OnGroupsPickedListener listener, FragmentManager fm) {
        AnnotationGroupPickerFragment picker = find(fm);
        if (picker == null) {
            return false;
        }
        picker.pickedListener = listener;
        return true;
    }

    private static AnnotationGroupPickerFragment find(FragmentManager fm) {
        Fragment fragment = fm.findFragmentByTag(TAG);
        // instanceof is also false for null, so a missing fragment gives null.
        return fragment instanceof AnnotationGroupPickerFragment ? (AnnotationGroupPickerFragment) fragment : null;
    }

    private static AnnotationGroupPickerFragment newInstance(List<String> groupIds, String annotationUuid) {
        Bundle args = new Bundle();
        // A null list becomes an empty one, so then no group starts ticked; the copy is an
        // ArrayList because the Bundle stores only that type.
        args.putStringArrayList(ARG_GROUP_IDS, groupIds != null ? new ArrayList<>(groupIds) : new ArrayList<>());
        args.putString(ARG_ANNOTATION_UUID, annotationUuid);
        AnnotationGroupPickerFragment picker = new AnnotationGroupPickerFragment();
        picker.setArguments(args);
        return picker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        List<String> selected = args.getStringArrayList(ARG_GROUP_IDS);

        // The groups are read again on every creation, so their count can differ from the one the
        // saved ticks were made for.
        groups = App.getLoginStore().getGroups();
        String[] names = new String[groups.size()];
        checked = new boolean[groups.size()];
        boolean[] saved = savedInstanceState != null ? savedInstanceState.getBooleanArray(STATE_CHECKED) : null;
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            names[i] = group.getName();
            // Saved ticks are used only when their length still matches the group count; otherwise
            // indexes would not line up, and the ticks come from the arguments again.
            checked[i] = saved != null && saved.length == checked.length
                    ? saved[i]
                    : selected != null && selected.contains(group.getUuid());
        }

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.annotation_groups)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> deliver())
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray(STATE_CHECKED, checked);
    }

    /**
     * The uuids follow the login store's group order, not the argument order; nothing ticked
     * delivers an empty list. Both listeners are called when both are set.
     */
    private void deliver() {
        List<String> groupIds = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            if (checked[i]) {
                groupIds.add(groups.get(i).getUuid());
            }
        }
        String annotationUuid = requireArguments().getString(ARG_ANNOTATION_UUID);
        if (listener != null) {
            listener.onGroupsSelected(groupIds, annotationUuid);
        }
        if (pickedListener != null) {
            pickedListener.onGroupsPicked(groupIds, annotationUuid);
        }
    }
}

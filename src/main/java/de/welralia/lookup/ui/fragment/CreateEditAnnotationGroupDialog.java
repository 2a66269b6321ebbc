/*
 * Shows a dialog for creating or editing a named group with an optional description, and reports
 * the entered values to a save listener. The static show methods build an instance and show it
 * under one fixed tag. The edit variant packs the id, name and description into an AnnotationGroup
 * parcel in the arguments, while the listener is set directly on the instance and lives only in a
 * field. onViewCreated reads the parcel back, and a non-null group id switches the title, button
 * text and prefilled fields into edit mode.
 */
package de.welralia.lookup.ui.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.welralia.lookup.R;

import unnamed.AlertBuilder;

public class CreateEditAnnotationGroupDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set only from the argument parcel, and null means create mode because isEditMode checks
     * nothing else. A group parcel whose id is null therefore opens in create mode with its name
     * and description prefilled.
     */
    private String groupId;

    private EditText nameInput;
    private EditText descriptionInput;

    /**
     * Held only in this field and not in the arguments, so an instance the framework recreates has
     * no listener until attachListener supplies one.
     */
    private AnnotationGroupSaveListener listener;

    public static void showCreateDialog(AnnotationGroupSaveListener listener, FragmentManager fm) {
        createWithListener(listener).show(fm, "CreateEditAnnotationGroupDialog");
    }

    public static void showEditDialog(String id, String name, String description, AnnotationGroupSaveListener listener, FragmentManager fm) {
        createEditInstance(id, name, description, listener).show(fm, "CreateEditAnnotationGroupDialog");
    }

    private void showWarning(int resId) {
        showDialog(R.string.warning_title, resId);
    }

    /**
     * Builds a one-button alert whose OK button has no click handler; the warning and notice
     * helpers differ only in the title they pass.
     */
    private void showDialog(int title, int message) {
        AlertBuilder builder = new AlertBuilder(requireActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, R.drawable.ic_check_grey600_36dp, null);
        builder.create().show();
    }

    private void showNotice(int resId) {
        showDialog(R.string.notice_title, resId);
    }

    private static CreateEditAnnotationGroupDialog createWithListener(AnnotationGroupSaveListener listener) {
        CreateEditAnnotationGroupDialog dialog = new CreateEditAnnotationGroupDialog();
        dialog.setListener(listener);
        return dialog;
    }

    /**
     * Only this path sets arguments. A dialog from createWithListener has none, so
     * getGroupArgument returns null for it and the dialog opens in create mode.
     */
    private static CreateEditAnnotationGroupDialog createEditInstance(String id, String name, String description, AnnotationGroupSaveListener listener) {
        AnnotationGroup group = new AnnotationGroup(id, name, description);
        Bundle args = new Bundle();
        args.putParcelable(ARG_GROUP, group);
        CreateEditAnnotationGroupDialog dialog = new CreateEditAnnotationGroupDialog();
        dialog.setArguments(args);
        dialog.setListener(listener);
        return dialog;
    }

    public static CreateEditAnnotationGroupDialog.AnnotationGroup getGroupArgument(Bundle bundle) {
        if (bundle != null) {
            return bundle.getParcelable(ARG_GROUP);
        }
        return null;
    }

    /**
     * Looks the dialog up by the same tag the show methods use. It returns true only if an
     * instance of this class was found and given the listener, so a host can call it after
     * recreation to reconnect.
     */
    public static boolean attachListener(AnnotationGroupSaveListener listener, FragmentManager fm) {
        Fragment fragment = fm.findFragmentByTag("CreateEditAnnotationGroupDialog");
        if (fragment instanceof CreateEditAnnotationGroupDialog) {
            CreateEditAnnotationGroupDialog dialog = (CreateEditAnnotationGroupDialog) fragment;
            dialog.setListener(listener);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No dialog title will be displayed.
        int style = STYLE_NO_TITLE;

        // setStyle takes effect only before the dialog is created, which is why it is called in
        // onCreate.
        int theme = R.style.StyleOverlayDialog;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_create_edit_annotation_group, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AnnotationGroup group = getGroupArgument(getArguments());
        if (group != null) {
            groupId = group.getId();
        }

        TextView title = view.findViewById(R.id.dialog_title);
        // For example, showEditDialog with id g1 gives groupId g1, so the title uses the edit text
        // and the button the save text; showCreateDialog leaves groupId null and both use the
        // create texts.
        title.setText(isEditMode() ? R.string.edit_group : R.string.create_group);

        TextView saveButton = view.findViewById(R.id.save_group_button);
        saveButton.setText(isEditMode() ? R.string.save : R.string.create);
        saveButton.setOnClickListener(this);

        TextView cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(this);

        nameInput = view.findViewById(R.id.group_name);
        descriptionInput = view.findViewById(R.id.group_description);

        if (group != null) {
            nameInput.setText(group.getName());
            // Places the cursor after the prefilled name, for example at position 5 for Notes, so
            // typing appends to it.
            nameInput.setSelection(nameInput.getText().length());
            descriptionInput.setText(group.getDescription());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_group_button:
                // The name is trimmed before the empty check, so three spaces become an empty
                // string, show the warning and keep the dialog open; the description is passed
                // untrimmed.
                String name = nameInput.getText().toString().trim();
                if (name.length() == 0) {
                    showWarning(R.string.missing_group_name);
                    return;
                }
                String description = descriptionInput.getText().toString();
                // An empty description is reported as null rather than an empty string, and
                // groupId is null for a new group.
                listener.onGroupSaved(groupId, name, TextUtils.isEmpty(description) ? null : description);
                dismiss();

                if (!isEditMode()) {
                    showNotice(R.string.group_created);
                }
                break;
            case R.id.cancel_button:
                dismiss();
                break;
            default:
                break;
        }
    }

    protected boolean isEditMode() {
        return groupId != null;
    }

    protected void setListener(AnnotationGroupSaveListener listener) {
        this.listener = listener;
    }

    public interface AnnotationGroupSaveListener {

        void onGroupSaved(String groupId, String name, String description);
    }

    private static final String ARG_GROUP = "ARG_GROUP";

    /**
     * Carries the three values through the argument bundle. writeToParcel and the Parcel
     * constructor must keep the same field order (id, then name, then description), or the values
     * come back swapped.
     */
    private static final class AnnotationGroup implements Parcelable {

        private String id;
        private String name;
        private String description;

        private AnnotationGroup(Parcel in) {
            id = in.readString();
            name = in.readString();
            description = in.readString();
        }

        private AnnotationGroup(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        String getDescription() {
            return description;
        }

        String getName() {
            return name;
        }

        String getId() {
            return id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeString(description);
        }

        /**
         * Parcelable requires this static CREATOR so that getParcelable can rebuild the group from
         * the bundle.
         */
        public static final Creator<AnnotationGroup> CREATOR = new Creator<AnnotationGroup>() {
            @Override
            public AnnotationGroup createFromParcel(Parcel in) {
                return new AnnotationGroup(in);
            }

            @Override
            public AnnotationGroup[] newArray(int size) {
                return new AnnotationGroup[size];
            }
        };
    }
}

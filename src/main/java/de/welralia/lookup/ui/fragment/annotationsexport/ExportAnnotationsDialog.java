/*
 * Lets the user name an annotations export for one version, runs the export through a view model
 * and reports the outcome. onCreate builds the view model from the login store, the version id in
 * the arguments and the current localization. onViewCreated wires the buttons and observes the
 * view model's state, so each status change is rendered by showState. Save hands the trimmed name
 * to the view model, whose state then drives the progress overlay, the result alerts and the
 * closing of the dialog.
 */
package de.welralia.lookup.ui.fragment.annotationsexport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.softproduct.mylbw.api.impl.dto.Localization;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import unnamed.AlertBuilder;
import unnamed.ErrorMessageHelper;
import unnamed.LoginStore;

public class ExportAnnotationsDialog extends DialogFragment {

    public static final String TAG = ExportAnnotationsDialog.class.getSimpleName();
    private static final String ARG_VERSION_ID = "ARG_VERSION_ID";

    private EditText nameInput;
    private View progressView;

    private ExportAnnotationsViewModel viewModel;

    /**
     * Creates the dialog with the version id stored in its arguments and shows it under TAG.
     */
    public static void showForVersion(long versionId, FragmentManager fragmentManager) {

        ExportAnnotationsDialog dialog = newInstance(versionId);

        dialog.show(fragmentManager, TAG);
    }

    /**
     * ERROR with a fixed message returns before dismiss(); every other ERROR and SUCCESS reach dismiss()
     * after their message is shown.
     */
    private void showState(ExportAnnotationsViewModel.ViewState state) {

        switch (state.status) {

            case ERROR:
                setProgressVisible(false);

                if (state.hasFixedMessage()) {
                    showMessageDialog(R.string.dialog_title_error, R.string.export_annotations_error_message);
                    viewModel.resetState();
                    // The dialog stays open so the user can try again.
                    return;
                } else {

                    ErrorMessageHelper.createMessage(requireContext(), state.error, -1)
                        .setPositiveButton(R.string.text_button_ok, R.drawable.ic_dialog_ok, null)
                        .create()
                        .show();
                }

                dismiss();

                break;
            case INPUT:
                setProgressVisible(false);

                break;
            case PROGRESS:
                setProgressVisible(true);

                break;
            case SUCCESS:
                // The alert is built on the activity, not on this dialog, so it stays visible
                // after dismiss() closes the dialog.
                showMessageDialog(R.string.dialog_title_info, R.string.export_annotations_success_message);

                dismiss();

                break;
        }
    }

    private void showMessageDialog(int title, int message) {

        new AlertBuilder(requireActivity())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.text_button_ok, R.drawable.ic_dialog_ok, null)
            .create()
            .show();
    }

    private void setProgressVisible(boolean visible) {
        // GONE also frees the overlay's layout space, unlike INVISIBLE.
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static ExportAnnotationsDialog newInstance(long versionId) {

        Bundle args = new Bundle();
        // Keeping the id in the arguments lets onCreate read it again when the fragment is
        // recreated.
        args.putLong(ARG_VERSION_ID, versionId);

        ExportAnnotationsDialog fragment = new ExportAnnotationsDialog();
        fragment.setArguments(args);

        return fragment;
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onSaveClick(View view) {

        // Surrounding blanks are removed; an all-blank input becomes an empty string and is passed
        // on with no check here.
        String name = nameInput.getText().toString().trim();
        viewModel.exportAnnotations(name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The style has to be set here, before the dialog itself is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ExportDialogTheme);

        LoginStore store = App.getLoginStore();
        long versionId = requireArguments().getLong(ARG_VERSION_ID);
        Localization localization = App.getAuthManager().getLocalization();

        ExportAnnotationsViewModelFactory factory = new ExportAnnotationsViewModelFactory(store, versionId, localization);
        // Scoped to this fragment, so the same view model and its export state survive a
        // configuration change; the factory is used only when none exists yet.
        viewModel = new ViewModelProvider(this, factory).get(ExportAnnotationsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_export_annotations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        nameInput = view.findViewById(R.id.nameInput);
        view.findViewById(R.id.cancelButton).setOnClickListener(this::onCancelClick);
        view.findViewById(R.id.saveButton).setOnClickListener(this::onSaveClick);
        progressView = view.findViewById(R.id.progressLayout);

        // Bound to the view lifecycle, so state updates stop reaching this dialog once its view is
        // destroyed.
        viewModel.getState().observe(getViewLifecycleOwner(), this::showState);

        // Only on first creation; after recreation the restored text the user typed is kept.
        if (savedInstanceState == null) {
            nameInput.setText(viewModel.getDefaultFileName());
        }
    }
}

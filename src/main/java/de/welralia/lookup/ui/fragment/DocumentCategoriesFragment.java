/*
 * Shows a dialog that lets the user assign the document passed in the arguments to categories, and
 * create, rename or remove categories, with every change written straight to the document store.
 * It has two modes, switched by setEditMode. In list mode the CategoryAdapter calls back here to
 * toggle, edit, add or remove. In edit mode a name field is shown, and its save either creates a
 * category when selectedCategoryId is -1 or renames the selected one. editMode and
 * selectedCategoryId are saved with the instance state and fed back through setEditMode when the
 * view is rebuilt.
 */
package de.welralia.lookup.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Category;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.fragment.base.BaseDialogFragment;

import unnamed.CategoryAdapter;
import unnamed.AlertBuilder;
import unnamed.DocumentItem;
import unnamed.KeyboardUtils;

public class DocumentCategoriesFragment extends BaseDialogFragment implements View.OnClickListener, CategoryAdapter.Listener {

    public static final String TAG = DocumentCategoriesFragment.class.getSimpleName();

    private View cancelButton;
    private TextView modeTitle;
    private View saveButton;
    private EditText nameInput;
    private View editPanel;
    private RecyclerView categoryList;

    private CategoryAdapter adapter;

    private boolean editMode;
    /**
     * -1 means no category is selected, so a save in edit mode creates a category instead of
     * renaming one; it is reset to -1 after each finished rename or cancelled edit.
     */
    private long selectedCategoryId = -1;

    private DocumentItem libraryItem;
    private DocumentCategoriesDismissListener dismissListener;

    private void showErrorDialog(int messageResId) {
        final AlertBuilder builder = new AlertBuilder(requireActivity());
        builder.setTitle(R.string.error_dialog_title);
        builder.setMessage(messageResId);
        builder.setPositiveButton(R.string.ok, R.drawable.ic_check_grey600_36dp, null);
        builder.create().show();
    }

    public static DocumentCategoriesFragment newInstance(DocumentItem item, DocumentCategoriesDismissListener dismissListener) {
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_LIBRARY_ITEM", item);

        DocumentCategoriesFragment fragment = new DocumentCategoriesFragment();
        fragment.setArguments(args);
        fragment.setDismissListener(dismissListener);

        return fragment;
    }

    /**
     * Deletes from the store first and then drops the row from the adapter by id.
     */
    private void removeCategory(Category category, View view) {
        App.getDocumentStore().deleteCategory(category);
        adapter.removeItem(category.getId());
    }

    /**
     * Always clears the name field, so callers that prefill it, such as onEditRequested, must set
     * the text after this call. The cancel button stays visible in edit mode, and in list mode
     * only while no keyboard is showing; leaving edit mode also hides the keyboard.
     */
    private void setEditMode(boolean editMode) {
        if (!editMode) {
            KeyboardUtils.hideKeyboard(requireContext(), nameInput);
        }
        cancelButton.setVisibility(editMode || !KeyboardUtils.isKeyboardVisible(requireContext()) ? View.VISIBLE : View.GONE);
        modeTitle.setText(editMode ? R.string.edit_category_title : R.string.select_category_title);
        categoryList.setVisibility(editMode ? View.GONE : View.VISIBLE);
        editPanel.setVisibility(editMode ? View.VISIBLE : View.GONE);
        nameInput.setText(null);
        this.editMode = editMode;
    }

    @Override
    public void onRemoveRequested(Category category) {
        final AlertBuilder builder = new AlertBuilder(requireActivity());
        builder.setTitle(R.string.remove_category_title);
        builder.setMessage(R.string.confirm_remove_category);
        // Deletion runs only from the OK button's handler.
        builder.setPositiveButton(R.string.ok, R.drawable.ic_check_grey600_36dp, v -> removeCategory(category, v));
        builder.setNegativeButton(R.string.cancel, R.drawable.ic_close_grey600_36dp, null);
        builder.create().show();
    }

    @Override
    public void onAddRequested() {
        setEditMode(true);
    }

    @Override
    public void onCategoryToggled(Category category, boolean isChecked) {
        if (isChecked) {
            App.getDocumentStore().addCategory(category, libraryItem.getId());
        } else {
            App.getDocumentStore().unassignCategory(category, libraryItem.getId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // libraryItem is read here, before onViewCreated builds the adapter from its id;
        // requireArguments throws if the fragment has no arguments.
        libraryItem = requireArguments().getParcelable("EXTRA_LIBRARY_ITEM");
        return inflater.inflate(R.layout.fragment_document_categories, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.dismissListener = null;
    }

    @Override
    public void onEditRequested(Category category) {
        selectedCategoryId = category.getId();
        setEditMode(true);
        nameInput.setText(category.getName());
        nameInput.setSelection(nameInput.getText().length());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("STATE_MODE", editMode);
        outState.putLong("STATE_CATEGORY_ID", selectedCategoryId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cancelButton = view.findViewById(R.id.categories_cancel_button);
        cancelButton.setOnClickListener(this);

        modeTitle = view.findViewById(R.id.mode_title);

        categoryList = view.findViewById(R.id.categories_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        categoryList.setHasFixedSize(true);
        categoryList.setLayoutManager(layoutManager);

        DividerItemDecoration decoration = new DividerItemDecoration(requireContext(), layoutManager.getOrientation());
        categoryList.addItemDecoration(decoration);
        // The adapter gets all categories plus the ones already assigned to this document.
        adapter = new CategoryAdapter(
                App.getDocumentStore().getCategories(),
                App.getDocumentStore().getDocumentCategories(libraryItem.getId()),
                this);
        categoryList.setAdapter(adapter);

        editPanel = view.findViewById(R.id.category_edit_panel);
        nameInput = view.findViewById(R.id.category_name_input);

        saveButton = view.findViewById(R.id.save_category_button);
        saveButton.setOnClickListener(this);

        // After recreation the saved mode and selection are restored before setEditMode applies
        // them to the views.
        if (savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean("STATE_MODE");
            selectedCategoryId = savedInstanceState.getLong("STATE_CATEGORY_ID", -1);
        }
        setEditMode(editMode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_category_button:
                // isEmpty catches an empty field and the trim check catches one holding only
                // spaces; either case shows an error and stays in edit mode.
                if (TextUtils.isEmpty(nameInput.getText()) || nameInput.getText().toString().trim().length() == 0) {
                    showErrorDialog(R.string.no_category_name);
                    return;
                }

                // The add path returns directly and skips the reset at the end of the method. It
                // leaves edit mode only when the store creates the category.
                if (selectedCategoryId == -1) {
                    // A null result is reported as an existing name and leaves the field as typed.
                    // On success the new category is assigned to this document, edit mode ends and
                    // the adapter is updated.
                    Category category = App.getDocumentStore().createCategory(nameInput.getText().toString().trim());
                    if (category != null) {
                        App.getDocumentStore().addCategory(category, libraryItem.getId());
                        setEditMode(false);
                        adapter.updateCategory(category, true);
                    } else {
                        showErrorDialog(R.string.category_exists);
                    }
                    return;
                } else {
                    String name = nameInput.getText().toString().trim();
                    // Names are checked against the adapter's list. For example, renaming Work to
                    // Home with no Home present renames it in the adapter and the store. If Home
                    // exists under another id, the error shows and edit mode stays. Saving Work
                    // unchanged finds Work under the same id, writes nothing and still leaves edit
                    // mode.
                    Category sameNameCategory = adapter.findByName(name);
                    if (sameNameCategory == null) {
                        Category category = adapter.renameCategory(selectedCategoryId, name);
                        App.getDocumentStore().renameCategory(category, name);
                    } else {
                        if (sameNameCategory.getId() != selectedCategoryId) {
                            showErrorDialog(R.string.category_exists);
                            return;
                        }
                    }
                }
                break;
            // In edit mode, cancel only breaks out to the reset below and returns to the list. In
            // list mode it dismisses and then falls into default, which returns before the reset.
            case R.id.categories_cancel_button:
                if (editMode) {
                    break;
                }
                dismiss();
            default:
                return;
        }

        // Reached only after a rename or an edit-mode cancel; it returns to list mode and clears
        // the selection so the next add creates a category.
        setEditMode(false);
        selectedCategoryId = -1;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    public void setDismissListener(DocumentCategoriesDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface DocumentCategoriesDismissListener {

        void onDismissed();
    }
}

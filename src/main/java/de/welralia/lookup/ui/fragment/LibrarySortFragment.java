/*
 * Shows a dialog for the library's sort settings, which are stored as one int read and written
 * through Preferences and taken apart and rebuilt by SortOptions: an order value of 0, 1 or 2 plus
 * grouped and reversed flags. onViewCreated copies the stored value into two switches and a radio
 * group, then attaches listeners that rewrite the stored int on every change, so there is no
 * separate save step. Dismissal notifies the dismiss listener, which updateListener can reattach
 * by TAG and onDetach clears.
 */
package de.welralia.lookup.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.fragment.base.BaseDialogFragment;

import unnamed.SortOptions;
import unnamed.Preferences;

public class LibrarySortFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = LibrarySortFragment.class.getSimpleName();

    LibrarySortDismissListener dismissListener;

    public static boolean updateListener(LibrarySortDismissListener listener, FragmentManager fm) {
        Fragment container = fm.findFragmentByTag(TAG);
        if (container instanceof LibrarySortFragment) {
            LibrarySortFragment fragment = (LibrarySortFragment) container;
            fragment.setDismissListener(listener);
            return true;
        }
        return false;
    }

    public static LibrarySortFragment newInstance(LibrarySortDismissListener dismissListener) {
        LibrarySortFragment fragment = new LibrarySortFragment();
        fragment.setDismissListener(dismissListener);

        return fragment;
    }

    /**
     * Both listeners only forward to static handlers, which read the current settings fresh from
     * Preferences each time and keep no fragment state.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = (buttonView, isChecked) -> {
        onSwitchChanged(buttonView, isChecked);
    };
    private RadioGroup.OnCheckedChangeListener sortOrderListener = (group, checkedId) -> {
        onSortOrderChanged(group, checkedId);
    };

    /**
     * Maps the checked button to an order value: title 0, author 1, date 2, the same numbers
     * onViewCreated maps back. For example, checking the author button sets the order part to 1
     * and keeps the grouped and reversed flags. Any other id leaves the value as read, and it is
     * written back unchanged.
     */
    private static void onSortOrderChanged(RadioGroup group, int id) {
        int sortOptions = Preferences.getSortSettings();
        switch (id) {
            default:
                break;
            case R.id.list_title_sort_button:
                sortOptions = SortOptions.withOrder(sortOptions, 0);
                break;
            case R.id.list_author_sort_button:
                sortOptions = SortOptions.withOrder(sortOptions, 1);
                break;
            case R.id.list_date_sort_button:
                sortOptions = SortOptions.withOrder(sortOptions, 2);
                break;
        }
        Preferences.setSortSettings(sortOptions);
    }

    /**
     * One handler serves both switches, told apart by view id; the matching flag is replaced by
     * isChecked and the other parts of the int are kept.
     */
    private static void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        int sortOptions = Preferences.getSortSettings();
        switch (buttonView.getId()) {
            case R.id.collapse_items_switch:
                sortOptions = SortOptions.withGrouped(sortOptions, isChecked);
                break;
            case R.id.reverse_ordering_switch:
                sortOptions = SortOptions.withReversed(sortOptions, isChecked);
                break;
        }
        Preferences.setSortSettings(sortOptions);
    }

    public void setDismissListener(LibrarySortDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_library_sort, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.dismissListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View closeButton = view.findViewById(R.id.close_button);
        // The close button is looked up with a null check, so a layout without it still inflates
        // and binds.
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        TextView title = view.findViewById(R.id.library_sort_title);
        title.setText(R.string.sort_by);

        int sortOptions = Preferences.getSortSettings();

        Switch groupItems = view.findViewById(R.id.collapse_items_switch);
        // Initial states are set before the listeners are attached, so loading the stored values
        // does not trigger a write back to Preferences.
        groupItems.setChecked(SortOptions.isGrouped(sortOptions));
        groupItems.setOnCheckedChangeListener(switchListener);

        Switch reverseOrdering = view.findViewById(R.id.reverse_ordering_switch);
        reverseOrdering.setChecked(SortOptions.isReversed(sortOptions));
        reverseOrdering.setOnCheckedChangeListener(switchListener);

        RadioGroup orderGroup = view.findViewById(R.id.list_order_radio_group);
        int order = SortOptions.getOrder(sortOptions);
        // An order outside 0 to 2 leaves no radio button checked.
        switch (order) {
            case 0:
                orderGroup.check(R.id.list_title_sort_button);
                break;
            case 1:
                orderGroup.check(R.id.list_author_sort_button);
                break;
            case 2:
                orderGroup.check(R.id.list_date_sort_button);
                break;
            default:
                break;
        }
        orderGroup.setOnCheckedChangeListener(sortOrderListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_button:
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    public interface LibrarySortDismissListener {

        void onDismissed();
    }
}

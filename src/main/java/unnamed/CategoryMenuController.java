/*
 * Drives the left-side sliding category menu: it builds the menu, fills its list with the document
 * store's categories and keeps a persisted set of selected category ids. Selections flow from a
 * list tap through onItemClick into setSelectedIds, which stores them via Preferences.
 * updateHeaderText then pushes them to the adapter and the toggle label, and the registered
 * SelectionListener is told last. loadCategories must run after the views and adapter exist; it
 * prunes saved ids that no longer match a category and shows, hides or disables the toggle.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.softproduct.mylbw.model.Category;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryMenuController implements LibraryAdapter.SelectedIdsProvider {
    
    private View toggleView;
    private View headerView;
    private SlidingMenu slidingMenu;
    private CategoryMenuAdapter adapter;
    private SelectionListener selectionListener = null;
    /**
     * Loaded from Preferences at construction and written back on every setSelectedIds.
     * getSelectedIds hands out this same list, so callers that add or remove through it change the
     * live selection.
     */
    private List<Long> selectedIds;
    /**
     * Only this flag goes through saveState and restoreState; restoreState does not touch the
     * toggle view.
     */
    private boolean categoriesEnabled = true;
    
    @SuppressLint("InflateParams")
    public CategoryMenuController(Activity activity) {
        selectedIds = Preferences.getSelectedIds();
        slidingMenu = new SlidingMenu(activity);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setSlidingEnabled(true);
        // With no touch mode above, the menu cannot be swiped open over the content, so the toggle
        // click is the only way shown here to open it.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.setBehindWidthRes(R.dimen.main_category_menu_width);
        slidingMenu.setShadowWidthRes(R.dimen.main_category_shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.sliding_menu_shadow);
        slidingMenu.attachToActivity(activity, 0);
        slidingMenu.setMenu(R.layout.menu_main_category);
        toggleView = activity.findViewById(R.id.main_category_toggle);
        ListView listView = activity.findViewById(R.id.main_categories);
        // Inflated without a parent, which is why the lint warning is suppressed. Added as a
        // header, it takes list position 0 and shifts every category row down by one.
        headerView = LayoutInflater.from(activity).inflate(R.layout.list_item_category_header, null);
        adapter = new CategoryMenuAdapter(activity);

        ((TextView) headerView).setText(R.string.main_header_categories_all_3);
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        toggleView.setOnClickListener(toggleClickListener);
        
        // Must come last, because it uses the adapter and toggleView assigned above.
        loadCategories();
    }
    
    @Nullable
    private Category findCategory(long id) {
        return adapter.getCategory(id);
    }
    
    /**
     * Refreshes the header each time the menu opens, so the adapter's marks and the toggle label
     * match the current selection.
     */
    private void toggleMenu(View view) {
        slidingMenu.showMenu();
        updateHeaderText();
    }
    
    /**
     * Position 0 is the "all" header and clears the selection; any other row toggles its id.
     * Example: with [3, 7], tapping id 7 leaves [3], tapping id 5 gives [3, 5], and tapping the
     * header gives [].
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            setSelectedIds(new ArrayList<>());
        }
        else if(!getSelectedIds().contains(id)) {
            // This is the live field list, changed in place; setSelectedIds is still needed so the
            // change is saved to Preferences.
            List<Long> selection = getSelectedIds();
            selection.add(id);

            setSelectedIds(selection);
        }
        else if(getSelectedIds().contains(id)) {
            List<Long> selection = getSelectedIds();
            selection.remove(id);

            setSelectedIds(selection);
        }
        // The views are refreshed before the listener runs, so the listener sees the menu already
        // showing the new selection.
        updateHeaderText();

        if (selectionListener != null)
            selectionListener.onSelectionChanged(getSelectedIds());
    }
    
    /**
     * A disabled toggle is dimmed to 70% opacity and stops taking clicks; the menu itself stays
     * attached.
     */
    private void setCategoriesEnabled(boolean enabled) {
        categoriesEnabled = enabled;
        toggleView.setEnabled(enabled);
        toggleView.setAlpha(enabled ? 1.0f : 0.7f);
    }
    
    private void setSelectedIds(List<Long> ids) {
        selectedIds = ids;
        Preferences.saveSelectedIds(selectedIds);
    }
    
    /**
     * Toggle label rules: an empty selection shows the "all" text and activates the header; one id
     * shows that category's name; two or more show the generic "selected" text. A toggle that is
     * not a TextView only gets the header state and adapter update.
     */
    private void updateHeaderText() {
        adapter.setSelectedIds(getSelectedIds());
        adapter.notifyDataSetChanged();

        if (getSelectedIds().isEmpty()) {
            headerView.setActivated(true);
            if (!(toggleView instanceof TextView)) return;

            TextView toggle = (TextView) toggleView;
            toggle.setText(R.string.main_header_categories_all_3);
        }
        else {
            headerView.setActivated(false);
            if (!(toggleView instanceof TextView)) return;

            if (getSelectedIds().size() == 1) {
                // If the single id has no matching category in the adapter, the toggle keeps
                // whatever text it had.
                Category category = findCategory(getSelectedIds().get(0));
                if (category != null)
                    ((TextView) toggleView).setText(category.getName());
            }
            else {
                ((TextView) toggleView).setText(R.string.main_header_categories_selected_3);
            }
        }
    }
    
    private final View.OnClickListener toggleClickListener = this::toggleMenu;
    
    private final AdapterView.OnItemClickListener itemClickListener = this::onItemClick;


    @Override
    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    public void restoreState(Bundle inState) {
        categoriesEnabled = inState.getBoolean("STATE_CATEGORIES_ENABLED", true);
    }

    public void saveState(Bundle outState) {
        outState.putBoolean("STATE_CATEGORIES_ENABLED", categoriesEnabled);
    }

    public interface SelectionListener {
        void onSelectionChanged(List<Long> selectedCategoryIds);
    }

    public void setSelectionListener(@Nullable SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Drops saved ids that match no current category. Example: saved [2, 9] with store categories
     * 2 and 5 gives [2]. A null category list removes every id.
     */
    public void loadCategories() {
        List<Category> categories = App.getDocumentStore().getCategories();
        List<Long> selection = getSelectedIds();
        // Ids are removed from a copy, since removing from the list being iterated would throw
        // ConcurrentModificationException.
        List<Long> correctedSelection = new ArrayList<>(selection);

        for (Long selectedCategoryId : selection) {
            boolean category_not_found = true;

            if (categories != null) {
                for (Category category : categories) {
                    if (category.getId() == selectedCategoryId) {
                        category_not_found = false;
                        break;
                    }
                }
            }

            if (category_not_found) {
                correctedSelection.remove(selectedCategoryId);
            }
        }

        // The pruned list is saved even when nothing was removed.
        setSelectedIds(correctedSelection);

        if (categories != null && categories.size() > 0) {
            setCategoriesEnabled(true);
            toggleView.setVisibility(View.VISIBLE);

            if (toggleView instanceof TextView)
                toggleView.setVisibility(View.VISIBLE);

            adapter.setCategories(categories);
            updateHeaderText();
        }
        else {
            // When there are no categories, a non-TextView toggle stays visible but is disabled
            // and dimmed, while a TextView toggle is hidden with INVISIBLE and keeps its layout
            // space.
            if (!(toggleView instanceof TextView)) {
                setCategoriesEnabled(false);
                return;
            }

            toggleView.setVisibility(View.INVISIBLE);
        }
    }
}

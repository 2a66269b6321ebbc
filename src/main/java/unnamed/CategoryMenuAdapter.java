package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.softproduct.mylbw.model.Category;

import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the category side menu (CategoryMenuController): one per category, the selected ones
 * activated. A row's item id is its category id.
 */
public class CategoryMenuAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<Category> categories = new ArrayList<>();
    /**
     * contains is a linear search, run once per drawn row.
     */
    private List<Long> selectedIds = new ArrayList<>();

    public CategoryMenuAdapter(Activity activity) {
        inflater = LayoutInflater.from(activity);
    }

    public void setCategories(List<Category> categories) {
        // The list is kept as given, not copied. Changes show only after notifyDataSetChanged.
        this.categories = categories;
    }

    public void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    /** The category of that id, or null. */
    public Category getCategory(long id) {
        for (Category category : categories) {
            if (category.getId() == id) {
                return category;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Category getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return categories.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Item ids are category ids, so they must be unique and fixed for a given category.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row. The cast needs the layout's root to be a TextView.
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.list_item_category_header, parent, false));
        Category category = getItem(position);
        row.setText(category.getName());
        // The activated state lets the row's background mark a selected category.
        row.setActivated(selectedIds.contains(category.getId()));
        return row;
    }
}

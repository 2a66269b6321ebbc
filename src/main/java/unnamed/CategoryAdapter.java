package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Category;

import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The categories of the document categories dialog: one row per category with a check box (the
 * document has it), an edit and a remove button, and a last row to add a category.
 */
public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onRemoveRequested(Category category);

        void onAddRequested();

        void onCategoryToggled(Category category, boolean isChecked);

        void onEditRequested(Category category);
    }

    /**
     * The add row always comes last, at position categories.size().
     */
    private static final int TYPE_CATEGORY = 0;
    private static final int TYPE_ADD = 1;

    private final List<Category> categories;
    /**
     * Check state is kept by id, apart from the list, so it survives a listed Category being
     * replaced by updateCategory or renameCategory.
     */
    private final Set<Long> checkedIds = new HashSet<>();
    private final Listener listener;

    /**
     * The list is copied, so the caller's list is never changed. An assigned category that is not
     * in all is checked but has no row.
     */
    public CategoryAdapter(List<Category> all, List<Category> assigned, Listener listener) {
        this.categories = new ArrayList<>(all);
        for (Category category : assigned) {
            checkedIds.add(category.getId());
        }
        this.listener = listener;
    }

    private int indexOf(long id) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getId() == id) {
                return i;
            }
        }
        // -1 when no listed category has the id.
        return -1;
    }

    public void removeItem(long id) {
        int index = indexOf(id);
        // The id is unchecked even when it is not listed.
        checkedIds.remove(id);
        if (index >= 0) {
            categories.remove(index);
            notifyItemRemoved(index);
        }
    }

    /** Adds the category if it is not listed, and checks or unchecks it. */
    public void updateCategory(Category category, boolean checked) {
        if (checked) {
            checkedIds.add(category.getId());
        } else {
            checkedIds.remove(category.getId());
        }
        int index = indexOf(category.getId());
        if (index < 0) {
            categories.add(category);
            // A new category goes at the end of the list, which is just before the add row.
            notifyItemInserted(categories.size() - 1);
        } else {
            categories.set(index, category);
            notifyItemChanged(index);
        }
    }

    /** The listed category of that name (ignoring case), or null. */
    public Category findByName(String name) {
        for (Category category : categories) {
            if (category.getName() != null && category.getName().equalsIgnoreCase(name)) {
                return category;
            }
        }
        return null;
    }

    /** The category of that id under the new name; the listed row shows the new name. */
    public Category renameCategory(long id, String name) {
        // Only a listed category passes its custom flag to the new object. An unlisted id gets
        // Category's default flag and no row.
        Category category = new Category(id, name);
        int index = indexOf(id);
        if (index >= 0) {
            category.setCustom(categories.get(index).isCustom());
            categories.set(index, category);
            notifyItemChanged(index);
        }
        return category;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to size-1 are categories, and position size is the add row.
        return position < categories.size() ? TYPE_CATEGORY : TYPE_ADD;
    }

    @Override
    public int getItemCount() {
        // The extra row is the add row, so an empty list still shows one row.
        return categories.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int pad = dp(context, 8);
        if (viewType == TYPE_ADD) {
            TextView add = new TextView(context);
            add.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            add.setPadding(pad, pad * 2, pad, pad * 2);
            add.setText(R.string.btn_add);
            add.setOnClickListener(v -> listener.onAddRequested());
            return new RecyclerView.ViewHolder(add) {
            };
        }
        return new CategoryHolder(context, pad);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The add row has nothing to bind.
        if (holder instanceof CategoryHolder) {
            ((CategoryHolder) holder).bind(categories.get(position));
        }
    }

    /**
     * Converts dp to pixels. For example, 8 dp at density 2 gives 16 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    private class CategoryHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;
        private final ImageView editButton;
        private final ImageView removeButton;
        /**
         * Set by bind. The listeners read it at click time, so a recycled row reports the category
         * it currently shows.
         */
        private Category category;

        CategoryHolder(Context context, int pad) {
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);

            checkBox = new CheckBox(context);
            // Width 0 with weight 1 lets the check box fill the space the two buttons leave.
            row.addView(checkBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            editButton = new ImageView(context);
            editButton.setImageResource(android.R.drawable.ic_menu_edit);
            editButton.setPadding(pad, 0, pad, 0);
            row.addView(editButton);
            removeButton = new ImageView(context);
            removeButton.setImageResource(R.drawable.ic_delete);
            removeButton.setPadding(pad, 0, pad, 0);
            row.addView(removeButton);

            checkBox.setOnClickListener(v -> {
                // A click listener is used rather than a checked-change listener, so setChecked in
                // bind never fires it. By click time, isChecked already holds the new state.
                boolean checked = checkBox.isChecked();
                if (checked) {
                    checkedIds.add(category.getId());
                } else {
                    checkedIds.remove(category.getId());
                }
                listener.onCategoryToggled(category, checked);
            });
            editButton.setOnClickListener(v -> listener.onEditRequested(category));
            removeButton.setOnClickListener(v -> listener.onRemoveRequested(category));
        }

        void bind(Category category) {
            this.category = category;
            checkBox.setText(category.getName());
            checkBox.setChecked(checkedIds.contains(category.getId()));
        }
    }
}

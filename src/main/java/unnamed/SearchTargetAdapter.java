/*
 * Spinner adapter that lists search scopes. Each scope maps to a label resource and a query
 * target. Disabled scopes are still drawn in the drop-down but cannot be picked.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.softproduct.mylbw.model.SearchQuery;

import de.welralia.lookup.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchTargetAdapter extends BaseAdapter {

    /**
     * Maps each spinner entry to its label and search target; fromTarget is the reverse lookup.
     */
    public enum SearchTargetType {

        VERSION(R.string.search_header_targets_version_2, SearchQuery.Target.VERSION),
        DESKTOP(R.string.search_header_targets_inline_2, SearchQuery.Target.DESKTOP),
        LIBRARY(R.string.search_header_targets_library_2, SearchQuery.Target.LIBRARY);

        public final int labelResId;
        public final SearchQuery.Target target;

        SearchTargetType(int labelResId, SearchQuery.Target target) {
            this.labelResId = labelResId;
            this.target = target;
        }

        /**
         * Linear scan over the three constants. A target with no constant, including null, throws
         * IllegalArgumentException.
         */
        public static SearchTargetType fromTarget(SearchQuery.Target target) {
            for (SearchTargetType type : SearchTargetType.values()) {
                if (type.target == target)
                    return type;
            }
            throw new IllegalArgumentException("unsupported query target: " + target);
        }

    }

    /**
     * Copied into a set at construction, so later changes to the caller's list have no effect; the
     * items list is kept by reference.
     */
    private Set<SearchTargetType> disabledItems = new HashSet<>();
    private List<SearchTargetType> items;
    private LayoutInflater inflater;

    /**
     * disabledItems must be non-null, since addAll reads it.
     */
    public SearchTargetAdapter(Context context, List<SearchTargetType> items, List<SearchTargetType> disabledItems) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.disabledItems.addAll(disabledItems);
    }

    /**
     * Compares by identity, which is correct for enum constants. Returns -1 when the item is not
     * in the list, for example a type the caller left out.
     */
    public int indexOf(SearchTargetType item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    private int getLabelResId(int position) {
        return items.get(position).labelResId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the label resource as the id; the three constants have distinct labels, so the ids
        // are unique.
        return items.get(position).labelResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.spinner_item_search_target, parent, false);

        TextView labelView = ViewFinder.find(convertView, R.id.search_spinner_target);
        labelView.setText(getLabelResId(position));
        return convertView;
    }

    /**
     * Only the drop-down rows are greyed out for disabled entries; the collapsed view always shows
     * the label normally.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.spinner_dropdown_item_search_target, parent, false);

        TextView labelView = ViewFinder.find(convertView, R.id.search_spinner_target);
        labelView.setText(getLabelResId(position));
        labelView.setEnabled(isEnabled(position));
        return convertView;
    }

    /**
     * Lets the spinner refuse a selection of disabled entries.
     */
    @Override
    public boolean isEnabled(int position) {
        return !disabledItems.contains(items.get(position));
    }

}

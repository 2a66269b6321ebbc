package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.softproduct.mylbw.model.SearchQuery;

import java.util.List;

/**
 * The search history: one row a query, showing its text. getItem returns the SearchQuery.
 */
public class HistoryAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<SearchQuery> queries;

    public HistoryAdapter(Context context, List<SearchQuery> queries) {
        this.inflater = LayoutInflater.from(context);
        // The list is held, not copied: after changing it, call notifyDataSetChanged.
        this.queries = queries;
    }

    @Override
    public int getCount() {
        return queries.size();
    }

    @Override
    public Object getItem(int position) {
        return queries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when queries are added or removed; hasStableIds
        // stays false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; inflating happens only when there is none.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView text = convertView.findViewById(android.R.id.text1);
        text.setText(queries.get(position).getQueryString());
        return convertView;
    }
}

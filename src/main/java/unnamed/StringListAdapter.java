/*
 * Spinner adapter over a fixed string array. The collapsed view wraps the chosen value in a
 * localized "select value" template, while drop-down rows show the bare string.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import de.welralia.lookup.R;

public class StringListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Kept by reference, so edits to the array show up after notifyDataSetChanged.
     */
    private String[] items;

    public StringListAdapter(Context context, String[] items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are only stable while the array order stays the
        // same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = (String) getItem(position);

        if (convertView == null)
            convertView = inflater.inflate(R.layout.spinner_item_with_value, parent, false);

        TextView text = ViewFinder.find(convertView, R.id.spinner_with_value_text);
        // The item fills the template's argument, so the closed spinner reads as a sentence
        // instead of the bare value.
        text.setText(context.getString(R.string.text_select_value_3, item));
        return convertView;
    }

    @Override 
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        String item = (String) getItem(position);

        if (convertView == null)
            convertView = inflater.inflate(R.layout.spinner_dropdown_item_with_value, parent, false);

        TextView text = ViewFinder.find(convertView, R.id.spinner_with_value_text);
        text.setText(item);
        return convertView;
    }
    
}

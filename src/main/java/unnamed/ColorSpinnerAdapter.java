package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.welralia.lookup.R;

import java.util.List;

/**
 * The annotation style spinner of the annotation action mode: the marker colours, underline and
 * crossed out, each with its icon. Position 0 holds null: the closed spinner shows it as the
 * "choose a style" entry of an annotation that has none yet.
 */
public class ColorSpinnerAdapter extends BaseAdapter {

    private final Context context;
    private final List<SpinnerItem> items;
    /**
     * AnnotationActionCallback sets true while the drop-down shows and false once it closed. While
     * true, the null entry at position 0 is an empty row of the drop-down.
     */
    private boolean open;

    public ColorSpinnerAdapter(Context context, List<SpinnerItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOpen(boolean open) {
        this.open = open;
        // Redraws the rows so the null entry switches between its 1 px and full form.
        notifyDataSetChanged();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are plain TextViews; any other convertView is not reused.
        TextView view = convertView instanceof TextView ? (TextView) convertView : createRow();
        bind(view, items.get(position), false);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : createRow();
        SpinnerItem item = items.get(position);
        // While the drop-down is open, the null entry becomes a 1 px high row without text or
        // icon, so it does not show as a choice. When closed, it is bound like any other row.
        if (item == null && open) {
            view.setText(null);
            view.setCompoundDrawables(null, null, null, null);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            return view;
        }
        // Reset to wrap content on every bind, since a recycled view may be the 1 px row.
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        bind(view, item, true);
        return view;
    }

    private void bind(TextView view, SpinnerItem item, boolean withName) {
        // Null shows the "choose a style" text without an icon.
        if (item == null) {
            view.setText(R.string.menu_color);
            view.setCompoundDrawables(null, null, null, null);
        } else {
            // The closed spinner shows only the icon; the drop-down adds the name.
            view.setText(withName ? item.getName() : null);
            view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        }
    }

    private TextView createRow() {
        TextView view = new TextView(context);
        // Truncated, not rounded: 8 dp at density 1.33 gives 10.64, so 10 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablePadding(padding);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }
}

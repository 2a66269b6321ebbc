package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a color palette: a swatch and its label. The row of the selected color is marked.
 */
public class ColorAdapter extends BaseAdapter {

    private List<DrawingActionMode.ColorItem> items = new ArrayList<>();
    private int selectedColor;

    public void setItems(List<DrawingActionMode.ColorItem> items) {
        // The list is held as given, not copied, and no redraw is requested here.
        this.items = items;
    }

    /** An ARGB color; the row whose color equals it is marked. */
    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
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
        Context context = parent.getContext();
        // convertView is only ever a row built below, so the cast holds. Children are found by
        // index (0 the swatch, 1 the label), so adding or reordering children must keep those
        // positions.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = dp(context, 8);
            row.setPadding(padding, padding, padding, padding);
            View swatch = new View(context);
            int size = dp(context, 24);
            row.addView(swatch, new LinearLayout.LayoutParams(size, size));
            TextView label = new TextView(context);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.leftMargin = padding;
            row.addView(label, labelParams);
        }
        DrawingActionMode.ColorItem item = items.get(position);
        // The resource is resolved to ARGB before the comparison below, so setSelectedColor must
        // get the resolved color, not a resource id.
        int color = ContextCompat.getColor(context, item.colorRes);
        // A new drawable per bind, because each row's swatch has its own color and a 1 px gray
        // border.
        GradientDrawable swatchDrawable = new GradientDrawable();
        swatchDrawable.setColor(color);
        swatchDrawable.setStroke(dp(context, 1), Color.GRAY);
        row.getChildAt(0).setBackground(swatchDrawable);
        ((TextView) row.getChildAt(1)).setText(item.labelRes);
        boolean selected = color == selectedColor;
        row.setActivated(selected);
        // Both branches set the background, so a recycled row that was selected loses its
        // translucent black overlay.
        row.setBackgroundColor(selected ? 0x33000000 : Color.TRANSPARENT);
        return row;
    }

    /**
     * Rounded to whole pixels: 24 dp at density 2.0 gives 48 px, and at 1.5 gives 36 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }
}

package de.welralia.lookup.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * A list that shows every row of its adapter at once, one below the other, for use inside a
 * scrolling parent. It follows the adapter's data set changes; refresh() rebuilds the rows.
 */
public class ScheduleView extends LinearLayout {

    private Adapter adapter;

    /**
     * One final observer instance, so setAdapter can unregister exactly the instance it registered
     * on the previous adapter.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    };

    public ScheduleView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter adapter) {
        // Detach from the previous adapter first, so its later changes no longer rebuild this
        // view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        refresh();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** Rebinds the rows, reusing the present row views. */
    public void refresh() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // The present child at i goes in as convertView so the adapter can rebind it in place;
            // past the last child it is null.
            View old = i < getChildCount() ? getChildAt(i) : null;
            View row = adapter.getView(i, old, this);
            // A child is swapped only when the adapter returns a different view; a rebound view
            // stays where it is.
            if (row != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(row, i);
            }
        }
        // Drop the children beyond the new count; with no adapter the count is 0 and every child
        // goes.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
    }
}

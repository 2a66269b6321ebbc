package de.welralia.lookup.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.SpinnerAdapter;

/**
 * A spinner that tells when its drop-down opens and closes and that can close it from code. It
 * shows its own drop-down list (the platform spinner keeps its popup to itself).
 */
public class Spinner extends android.widget.Spinner {

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    private OnSpinnerEventsListener eventsListener;
    /**
     * The drop-down while it is open, else null; the dismiss listener clears it.
     */
    private ListPopupWindow popup;

    public Spinner(Context context) {
        super(context);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Spinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSpinnerEventsListener(OnSpinnerEventsListener listener) {
        eventsListener = listener;
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    @Override
    public boolean performClick() {
        SpinnerAdapter adapter = getAdapter();
        // With no adapter or an open drop-down nothing opens and the click reports false; the
        // platform popup never opens, as super.performClick is not called.
        if (adapter == null || isShowing()) {
            return false;
        }
        final ListPopupWindow window = new ListPopupWindow(getContext());
        window.setAnchorView(this);
        window.setModal(true);
        window.setAdapter(new DropDownAdapter(adapter));
        // A pick sets the selection, then dismisses, which runs the dismiss listener and so
        // onSpinnerClosed.
        window.setOnItemClickListener((parent, view, position, id) -> {
            setSelection(position);
            window.dismiss();
        });
        window.setOnDismissListener(() -> {
            // Cleared before the listener runs, so isShowing() is false inside onSpinnerClosed and
            // a later click can open a new drop-down.
            popup = null;
            if (eventsListener != null) {
                eventsListener.onSpinnerClosed();
            }
        });
        // Stored before show(), so dismiss() and isShowing() reach this window from then on,
        // including inside onSpinnerOpened.
        popup = window;
        window.show();
        if (eventsListener != null) {
            eventsListener.onSpinnerOpened();
        }
        return true;
    }

    /** Shows the spinner adapter's drop-down views as list rows. */
    private static final class DropDownAdapter extends BaseAdapter {
        /**
         * Wraps the spinner adapter so the list rows come from getDropDownView, not getView.
         */
        private final SpinnerAdapter adapter;

        DropDownAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return adapter.getDropDownView(position, convertView, parent);
        }
    }
}

package de.welralia.lookup.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's text view, as named in the layouts (dialog_print_shop).
 */
public class TextView extends android.widget.TextView {

    /**
     * The constructors only pass through, so layouts can inflate this class with their attributes.
     */
    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

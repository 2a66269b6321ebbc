package de.welralia.lookup.ui.fragment.base;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Window;

/**
 * Dialog fragment whose window takes a fixed share of the screen: getWidthRatio() of its width
 * and getHeightRatio() of its height.
 */
public abstract class BaseFixedSizedDialogFragment extends BaseDialogFragment {

    /**
     * Fraction of the screen width. For example, 0.8 on a screen 1080 px wide gives 864 px.
     */
    protected abstract float getWidthRatio();

    protected abstract float getHeightRatio();

    @Override
    public void onStart() {
        // The size is set on every start from the current metrics, so a rotated screen gets the
        // new size.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Window window = dialog.getWindow();
            // The int cast truncates any fraction of a pixel.
            window.setLayout((int) (metrics.widthPixels * getWidthRatio()),
                    (int) (metrics.heightPixels * getHeightRatio()));
        }
    }
}

package unnamed;

import android.graphics.drawable.Drawable;

/**
 * One entry of the annotation style spinner: its name and its icon.
 */
public class SpinnerItem {

    private final String name;
    private final Drawable icon;

    /**
     * Name and icon are stored as given and never change.
     */
    public SpinnerItem(String name, Drawable icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }
}

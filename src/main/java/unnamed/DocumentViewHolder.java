package unnamed;

import android.view.View;

/**
 * List-mode row of the library (item_library_list). It has the grid cell's views and binds them
 * the same way.
 */
public class DocumentViewHolder extends VersionViewHolder {

    /**
     * Binding and callbacks come entirely from VersionViewHolder; this adds nothing.
     */
    public DocumentViewHolder(View itemView, VersionActionListener callback) {
        super(itemView, callback);
    }
}

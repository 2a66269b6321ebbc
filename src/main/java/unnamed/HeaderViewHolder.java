package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.welralia.lookup.R;

/**
 * Category header row of the library list (item_library_header).
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        // Looked up once per holder so a rebind does no view search; the layout must contain
        // header_title.
        titleView = itemView.findViewById(R.id.header_title);
    }

    public void bind(String title) {
        titleView.setText(title);
    }
}

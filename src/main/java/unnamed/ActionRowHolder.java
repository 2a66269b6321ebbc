/*
 * Holds one list row with a title, subtitle and action button, sets the button's label and enabled
 * state on bind, and reports button taps to RowListener with the row's adapter position.
 */
package unnamed;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.welralia.lookup.R;

public class ActionRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final RowListener actionListener;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView actionButton;

    public ActionRowHolder(View itemView, RowListener actionListener) {
        super(itemView);
        this.actionListener = actionListener;
        titleView = itemView.findViewById(R.id.tw_title);
        subtitleView = itemView.findViewById(R.id.tw_subtitle);
        actionButton = itemView.findViewById(R.id.tw_button);
        actionButton.setOnClickListener(this);
    }

    public void bind(String title, String subtitle, boolean owner, String action) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
        Resources res = actionButton.getResources();

        // Ownership wins over any offered action: owner true with action text still shows the
        // bought label, disabled and half transparent. A null action without ownership shows the
        // unavailable label.
        if (owner) {
            actionButton.setText(res.getString(R.string.text_action_bought));
            actionButton.setEnabled(false);
            actionButton.setAlpha(0.5f);
        } else if (null != action) {
            actionButton.setText(action);
            actionButton.setEnabled(true);
            actionButton.setAlpha(1.0f);
        } else {
            actionButton.setText(res.getString(R.string.text_action_unavailable));
            actionButton.setEnabled(false);
            actionButton.setAlpha(0.5f);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tw_button) {
            // The position comes from getBindingAdapterPosition and is passed on as is, including
            // NO_POSITION when the row is no longer bound.
            actionListener.onRowAction(getBindingAdapterPosition());
        }
    }

    public interface RowListener {
        void onRowAction(int position);
    }
}

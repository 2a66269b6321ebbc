package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.welralia.lookup.R;

/**
 * One version of the versions dialog (item_version): cover, title, subtitle, a buy label, a
 * download label and the print-shop, read and delete buttons. A long press selects the row; a tap
 * on the selected row is its cancel action.
 */
public class VersionListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {

    public interface VersionViewListener {
        void onCancelClicked(int position);

        void onOpenClicked(int position);

        void onDownloadClicked(int position);

        void onDeleteClicked(int position);

        boolean onItemLongClick(int position);

        void onInfoClicked(int position);

        void onShareClicked(int position);
    }

    private final VersionViewListener listener;
    private final ImageView coverView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView buyButton;
    private final TextView downloadButton;
    private final ImageView printShopButton;
    private final ImageView readButton;
    private final ImageView deleteButton;

    public VersionListViewHolder(View itemView, VersionViewListener listener) {
        super(itemView);
        this.listener = listener;
        coverView = itemView.findViewById(R.id.version_cover);
        titleView = itemView.findViewById(R.id.version_title);
        subtitleView = itemView.findViewById(R.id.version_subtitle);
        buyButton = itemView.findViewById(R.id.version_buy_button);
        downloadButton = itemView.findViewById(R.id.version_download_button);
        printShopButton = itemView.findViewById(R.id.version_print_shop_button);
        readButton = itemView.findViewById(R.id.version_read_button);
        deleteButton = itemView.findViewById(R.id.version_delete_button);
        buyButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        printShopButton.setOnClickListener(this);
        readButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    /**
     * buyTextRes 0 hides the buy label; a null downloadText (or download false) hides the
     * download label, which shows iconRes and, when it differs, warnIconRes.
     */
    public void bind(String title, String subtitle, String coverUri, int buyTextRes, int iconRes,
                     String downloadText, int warnIconRes, boolean printShop, boolean read,
                     boolean delete, boolean selected, boolean download) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
        ImageLoader.load(coverUri, coverView);

        if (buyTextRes != 0) {
            buyButton.setText(buyTextRes);
            buyButton.setVisibility(View.VISIBLE);
        } else {
            buyButton.setVisibility(View.GONE);
        }

        if (download && downloadText != null) {
            downloadButton.setText(downloadText);
            downloadButton.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0,
                    warnIconRes != iconRes ? warnIconRes : 0, 0);
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
        }

        printShopButton.setVisibility(printShop ? View.VISIBLE : View.GONE);
        readButton.setVisibility(read ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(delete ? View.VISIBLE : View.GONE);
        itemView.setSelected(selected);
    }

    @Override
    public void onClick(View v) {
        int position = getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (v == buyButton) {
            listener.onInfoClicked(position);
        } else if (v == downloadButton) {
            listener.onDownloadClicked(position);
        } else if (v == printShopButton) {
            listener.onShareClicked(position);
        } else if (v == readButton) {
            listener.onOpenClicked(position);
        } else if (v == deleteButton) {
            listener.onDeleteClicked(position);
        } else if (v == itemView && itemView.isSelected()) {
            listener.onCancelClicked(position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = getBindingAdapterPosition();
        return position != RecyclerView.NO_POSITION && listener.onItemLongClick(position);
    }
}

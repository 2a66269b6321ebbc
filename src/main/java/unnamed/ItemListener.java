package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchase offers of a version (item_action_row): title, subtitle and the price as action.
 * A tap on the price reports the offer's id.
 */
public class ItemListener extends RecyclerView.Adapter<ActionRowHolder> {

    /**
     * Gets the tapped offer's id, not its position.
     */
    public interface Callback {
        void onItemClicked(String itemId);
    }

    /** One offer of the shop. */
    public static class Item {
        private final String id;
        private final String title;
        private final String subtitle;
        private final String price;

        public Item(String id, String title, String subtitle, String price) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.price = price;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getPrice() {
            return price;
        }
    }

    private final Callback callback;
    private List<Item> items = new ArrayList<>();

    public ItemListener(Callback callback) {
        this.callback = callback;
    }

    public void setItems(List<Item> items) {
        // Null becomes an empty list, so getItemCount() and get() never see null. The list given
        // is kept as is, not copied.
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public ActionRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_action_row, parent, false);
        // The position is read at tap time, so it reflects changes made since binding.
        return new ActionRowHolder(view, position -> {
            // A tap on a row that no longer has a position, such as one being removed, is ignored.
            if (position != RecyclerView.NO_POSITION) {
                callback.onItemClicked(items.get(position).getId());
            }
        });
    }

    @Override
    public void onBindViewHolder(ActionRowHolder holder, int position) {
        Item item = items.get(position);
        holder.bind(item.getTitle(), item.getSubtitle(), false, item.getPrice());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

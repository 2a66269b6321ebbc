package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter of exactly one row: the layout is inflated once per holder and the binder finds its
 * views and fills them.
 */
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Binder {
        void findViews(View container);

        void bind(View container);
    }

    private final int layoutRes;
    private final Binder binder;

    public ItemAdapter(int layoutRes, Binder binder) {
        this.layoutRes = layoutRes;
        this.binder = binder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        // Runs once per created holder, before any bind() on it.
        binder.findViews(view);
        // An empty subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        binder.bind(holder.itemView);
    }

    @Override
    public int getItemCount() {
        // Always exactly one row; what it shows is up to the binder.
        return 1;
    }
}

package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.News;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the news dialog: one title a row, in bold while the item is unread. Without a
 * subscription the rows are dimmed; a tap goes to the listener either way.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    public interface OnNewsSelectedListener {
        void onNewsSelected(News news);
    }

    private final LayoutInflater inflater;
    private final boolean subscribed;
    private final OnNewsSelectedListener listener;
    private List<News> items = new ArrayList<>();

    public NewsAdapter(Context context, List<News> items, boolean subscribed, OnNewsSelectedListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.subscribed = subscribed;
        this.listener = listener;
        if (items != null) {
            // Copied, so later changes to the caller's list don't reach the rows without
            // updateItems().
            this.items = new ArrayList<>(items);
        }
    }

    /** Takes the new list; {@code notify} redraws the rows. */
    public void updateItems(List<News> items, boolean notify) {
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<>();
        // Without notify, the caller must report the change to the adapter itself.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /** The item of this id in the list, or null. */
    public News getNewsById(long id) {
        // Linear search; if ids repeat, the first match wins.
        for (News news : items) {
            if (news.getId() == id) {
                return news;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The platform's one-line row, whose text view is android.R.id.text1.
        return new NewsViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
        final News news = items.get(position);
        holder.title.setText(news.getTitle());
        // A null typeface keeps the default family and sets only the style.
        holder.title.setTypeface(null, news.isViewed() ? Typeface.NORMAL : Typeface.BOLD);
        // Dimmed to half opacity, but still clickable.
        holder.itemView.setAlpha(subscribed ? 1f : 0.5f);
        // Captures the item, not the position, so the listener gets the News bound here.
        holder.itemView.setOnClickListener(v -> listener.onNewsSelected(news));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class NewsViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        NewsViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
        }
    }
}

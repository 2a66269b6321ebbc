package unnamed;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the row that heads the visible part of the list (a category header) drawn at the top of
 * the list, pushed up by the next such row as it arrives.
 */
public class ReadingItemDecoration extends RecyclerView.ItemDecoration {

    public interface Callbacks {
        boolean isSticky(int position);

        int findStickyPosition(int adapterPosition);
    }

    private final Callbacks callbacks;
    private RecyclerView.Adapter<?> observedAdapter;
    private RecyclerView.ViewHolder header;
    private int headerPosition = RecyclerView.NO_POSITION;

    /**
     * The header is cached by position alone, so any data change drops that position and the next
     * draw rebinds.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            headerPosition = RecyclerView.NO_POSITION;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            headerPosition = RecyclerView.NO_POSITION;
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            headerPosition = RecyclerView.NO_POSITION;
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            headerPosition = RecyclerView.NO_POSITION;
        }
    };

    public ReadingItemDecoration(RecyclerView recyclerView, Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (adapter == null || parent.getChildCount() == 0) {
            return;
        }
        // The observer is registered on the first draw with an adapter and moved when the list's
        // adapter is swapped. The cache is reset because it belonged to the old adapter.
        if (adapter != observedAdapter) {
            if (observedAdapter != null) {
                observedAdapter.unregisterAdapterDataObserver(dataObserver);
            }
            adapter.registerAdapterDataObserver(dataObserver);
            observedAdapter = adapter;
            headerPosition = RecyclerView.NO_POSITION;
        }
        int topPosition = parent.getChildAdapterPosition(parent.getChildAt(0));
        // The top child has no position while it is being removed, and an old position may lie
        // beyond a list that has shrunk.
        if (topPosition == RecyclerView.NO_POSITION || topPosition >= adapter.getItemCount()) {
            return;
        }
        int stickyPosition = callbacks.findStickyPosition(topPosition);
        // findStickyPosition may return a non-sticky row, e.g. when no header lies above; then
        // nothing is drawn.
        if (!callbacks.isSticky(stickyPosition)) {
            return;
        }
        View headerView = headerView(parent, adapter, stickyPosition);

        int offset = 0;
        // Children are in screen order, so the first sticky row below the header is the one that
        // pushes it.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && position > stickyPosition && callbacks.isSticky(position)) {
                if (child.getTop() < headerView.getHeight()) {
                    // The header moves up by the overlap. For example, with a 48 px header and the
                    // next header row at top 30, the offset is -18.
                    offset = child.getTop() - headerView.getHeight();
                }
                break;
            }
        }
        canvas.save();
        // The header view is not attached to the list; it is drawn by hand at the list's top,
        // inside the left padding.
        canvas.translate(parent.getPaddingLeft(), offset);
        headerView.draw(canvas);
        canvas.restore();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private View headerView(RecyclerView parent, RecyclerView.Adapter adapter, int position) {
        int type = adapter.getItemViewType(position);
        // One holder is reused; a new one is created only when the view type changes.
        if (header == null || header.getItemViewType() != type) {
            header = adapter.createViewHolder(parent, type);
            headerPosition = RecyclerView.NO_POSITION;
        }
        View view = header.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        // The header is rebound and laid out again only for a new position or width. Its height is
        // UNSPECIFIED, so the header keeps its own height.
        if (headerPosition != position || view.getWidth() != width) {
            adapter.bindViewHolder(header, position);
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            headerPosition = position;
        }
        return view;
    }
}

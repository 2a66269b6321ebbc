package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Pauses the image loader while the list is dragged (pauseOnScroll) or flung (pauseOnFling) and
 * resumes it when the list comes to rest; scroll events are passed on to the delegate.
 */
public class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /**
     * The image loader is paused or resumed on scroll state changes; the scroll events themselves
     * only go to the delegate.
     */
    private final ImageLoader imageLoader;
    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;
    private final RecyclerView.OnScrollListener delegate;

    public EndlessScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling,
                                 RecyclerView.OnScrollListener delegate) {
        this.imageLoader = imageLoader;
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
        this.delegate = delegate;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            // Coming to rest always resumes, whatever the two flags say, so resume may be called
            // without an earlier pause.
            case RecyclerView.SCROLL_STATE_IDLE:
                imageLoader.resume();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (pauseOnScroll) {
                    imageLoader.pause();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (pauseOnFling) {
                    imageLoader.pause();
                }
                break;
        }
        // The delegate is optional. It sees the state after the loader has already been paused or
        // resumed.
        if (delegate != null) {
            delegate.onScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (delegate != null) {
            delegate.onScrolled(recyclerView, dx, dy);
        }
    }
}

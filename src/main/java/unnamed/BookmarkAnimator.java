package unnamed;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.view.BookmarkView;

/**
 * Moves a bookmark tab between its collapsed and expanded look: the top margin of its root layout
 * and the opacity of its collapsed icon, as BookmarkView's getters give them.
 */
public class BookmarkAnimator {

    public enum Direction {
        COLLAPSE,
        EXPAND
    }

    private final BookmarkView view;
    private ValueAnimator running;

    public BookmarkAnimator(BookmarkView view) {
        this.view = view;
    }

    /** Starts from the current margin and opacity; a running animation is stopped first. */
    public void animate(Direction direction, int durationMs) {
        // Cancel first so two animators never write the margin and opacity at once. The new one
        // starts from wherever the old one stopped.
        if (running != null) {
            running.cancel();
        }
        final View root = view.getRootLayout();
        final View icon = root.findViewById(R.id.icon);
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        final int fromMargin = params.topMargin;
        final float fromAlpha = icon.getAlpha();
        final boolean expand = direction == Direction.EXPAND;
        final int toMargin = expand ? view.getMarginTopExpanded() : view.getMarginTopCollapsed();
        final float toAlpha = expand ? view.getOpacityExpanded() : view.getOpacityCollapsed();

        // Animates a fraction from 0 to 1 and interpolates both values from it. For example, a
        // margin going from 10 to 30 at fraction 0.25 gives 15.
        running = ValueAnimator.ofFloat(0f, 1f);
        running.setDuration(durationMs);
        running.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            params.topMargin = Math.round(fromMargin + (toMargin - fromMargin) * fraction);
            // Setting the params again makes the view lay out with the new margin. Changing the
            // field alone would not.
            root.setLayoutParams(params);
            icon.setAlpha(fromAlpha + (toAlpha - fromAlpha) * fraction);
        });
        running.start();
    }
}

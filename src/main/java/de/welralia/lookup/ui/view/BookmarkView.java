/*
 * Shows a bookmark control with a collapsed icon that toggles between CLOSED and OPENED, and an
 * expanded icon that fires the listener's action while opened. Each toggle first asks
 * BookmarkViewListener for permission, and closing an activated bookmark waits for a confirmation
 * dialog. A new state is shown either through BookmarkAnimator or at once, by writing the top
 * margin and icon opacity held in the fields below.
 */
package de.welralia.lookup.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.welralia.lookup.R;
import unnamed.AlertBuilder;
import unnamed.BookmarkAnimator;

public class BookmarkView extends FrameLayout {
	private BookmarkAnimator animator;
	private BookmarkViewListener listener;
	private FrameLayout rootLayout;
	private ImageView collapsedIcon;
	private ImageView expandedIcon;
	private State state;

	/**
	 * initView sets these to 0.5 collapsed and 1 expanded, with margins of the small default
	 * dimension collapsed and 0 expanded. The setters only store new values, which take effect on
	 * the next applyLayout.
	 */
	private float collapsedOpacity;
	private float expandedOpacity;
	private int collapsedMarginTop;
	private int expandedMarginTop;

	private OnClickListener collapsedClickListener = new OnClickListener() {
		// Runs from the dialog's OK button, so canClose is asked only once the user confirms, and
		// the state stays OPENED if it refuses.
		private void onCollapseConfirmed(View v) {
			if (!listener.canClose()) {
				return;
			}
			state = State.CLOSED;
			applyAnimation();
		}

		@Override
		public void onClick(View view) {
			if (listener == null) {
				return;
			}

			switch (state) {
				case CLOSED:
					if (!listener.canOpen()) {
						return;
					}
					state = State.OPENED;
					break;

				case OPENED:
					// isActivated is the View activated flag; while it is set, the method returns
					// here and only the dialog's OK can close the bookmark.
					if (isActivated()) {
						AlertBuilder builder = new AlertBuilder(getContext())
								.setTitle(R.string.dialog_title_warning)
								.setMessage(R.string.warn_close_bookmark)
								.setPositiveButton(R.string.text_button_ok, R.drawable.ic_dialog_ok, v -> onCollapseConfirmed(v))
								.setNegativeButton(R.string.text_button_cancel, R.drawable.ic_dialog_cancel, null);
						builder.create().show();
						return;
					}
					if (!listener.canClose()) {
						return;
					}
					state = State.CLOSED;
					break;

				default:
					return;
			}

			applyAnimation();
		}
	};

	private OnClickListener expandedClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (listener == null) {
				return;
			}

			// Only OPENED fires onAction, and its result is not used; applyAnimation below runs in
			// either state.
			switch (state) {
				case OPENED:
					listener.onAction();
					break;
			}

			applyAnimation();
		}
	};

	public BookmarkView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	/**
	 * CLOSED always starts a 500 ms collapse. OPENED expands only when isCollapsed sees the
	 * collapsed margin still applied, so a view already at the expanded margin is not animated
	 * again.
	 */
	private void applyAnimation() {
		MarginLayoutParams layoutParams = (MarginLayoutParams) rootLayout.getLayoutParams();

		switch (state) {
			case CLOSED:
				animator.animate(BookmarkAnimator.Direction.COLLAPSE, 500);
				break;

			case OPENED:
				if (!isCollapsed()) {
					break;
				}
				animator.animate(BookmarkAnimator.Direction.EXPAND, 500);
				break;
		}

		rootLayout.setLayoutParams(layoutParams);
	}

	/**
	 * Writes the state's margin and the collapsed icon's alpha directly; OPENED with defaults
	 * gives margin 0 and alpha 1. It then shows the inner layout through the setVisibility
	 * override.
	 */
	private void applyLayout() {
		MarginLayoutParams layoutParams = (MarginLayoutParams) rootLayout.getLayoutParams();

		switch (state) {
			case CLOSED:
				layoutParams.topMargin = collapsedMarginTop;
				collapsedIcon.setAlpha(collapsedOpacity);
				break;

			case OPENED:
				layoutParams.topMargin = expandedMarginTop;
				collapsedIcon.setAlpha(expandedOpacity);
				break;
		}

		rootLayout.setLayoutParams(layoutParams);
		setVisibility(VISIBLE);
	}

	private void initView(Context context) {
		// Inflated without a parent and then added, so rootLayout gets FrameLayout's default
		// layout params, which extend MarginLayoutParams and let the casts elsewhere succeed.
		rootLayout = (FrameLayout) View.inflate(context, R.layout.view_bookmark, null);

		addView(rootLayout);

		collapsedIcon = rootLayout.findViewById(R.id.icon);
		expandedIcon = rootLayout.findViewById(R.id.expanded_icon);

		collapsedMarginTop = getResources().getDimensionPixelSize(R.dimen.default_margin_small);
		expandedMarginTop = 0;

		collapsedOpacity = 0.5f;
		expandedOpacity = 1;

		state = State.CLOSED;

		collapsedIcon.setOnClickListener(collapsedClickListener);
		expandedIcon.setOnClickListener(expandedClickListener);

		animator = new BookmarkAnimator(this);
	}

	/**
	 * Compares the applied top margin, not state, so it reports what is laid out; if both margins
	 * are set equal it returns true in either state.
	 */
	public boolean isCollapsed() {
		MarginLayoutParams p = (MarginLayoutParams) rootLayout.getLayoutParams();
		return p.topMargin == collapsedMarginTop;
	}

	public int getMarginTopCollapsed() {
		return collapsedMarginTop;
	}

	public int getMarginTopExpanded() {
		return expandedMarginTop;
	}

	public float getOpacityCollapsed() {
		return collapsedOpacity;
	}

	public float getOpacityExpanded() {
		return expandedOpacity;
	}

	public FrameLayout getRootLayout() {
		return rootLayout;
	}

	public BookmarkView.State getState() {
		return state;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Lays out the starting CLOSED state after XML inflation, when initView has already filled
		// the fields.
		applyLayout();
	}

	public void setBookmarkViewListener(BookmarkViewListener listener) {
		this.listener = listener;
	}

	public void setMarginTopCollapsed(int marginTop) {
		this.collapsedMarginTop = marginTop;
	}

	public void setMarginTopExpanded(int marginTop) {
		this.expandedMarginTop = marginTop;
	}

	public void setOpacityCollapsed(float opacity) {
		this.collapsedOpacity = opacity;
	}

	public void setOpacityExpanded(float opacity) {
		this.expandedOpacity = opacity;
	}

	public void setState(State state, boolean animate) {
		this.state = state;

		if (animate) {
			applyAnimation();
		} else {
			applyLayout();
		}
	}

	/**
	 * Only rootLayout's visibility changes; this frame itself stays as it was.
	 */
	@Override
	public void setVisibility(int visibility) {
		rootLayout.setVisibility(visibility);
	}

	public static interface BookmarkViewListener {
		public boolean canOpen();

		public boolean canClose();

		public boolean onAction();
	}

	public static enum State {
		CLOSED,
		OPENED
	}
}

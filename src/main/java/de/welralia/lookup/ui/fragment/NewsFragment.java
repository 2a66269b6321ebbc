/*
 * A fixed-size dialog that lists the session's news items and can switch to showing one item's
 * local index.html page in a WebView. The field selectedNewsId decides the mode: -1 means the
 * list, and any other value is the id of the item being shown. showNews is the one place that sets
 * the title, the close button, the list, the empty view and the web view to match that mode. The
 * starting id comes from the newInstance arguments or from saved state and is applied in
 * onViewCreated. Between onResume and onPause the fragment is registered for feed syncs, and each
 * sync refreshes the list on the UI thread.
 */
package de.welralia.lookup.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.News;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.fragment.base.BaseFixedSizedDialogFragment;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import unnamed.KeyboardUtils;
import unnamed.NewsAdapter;
import unnamed.NewsFeedManager;
import unnamed.AlertBuilder;

public class NewsFragment extends BaseFixedSizedDialogFragment
		implements View.OnClickListener, NewsAdapter.OnNewsSelectedListener, NewsFeedManager.NewsSyncListener {

	/**
	 * Key under which selectedNewsId is saved; onViewCreated reads it back and it takes precedence
	 * over the id passed to newInstance.
	 */
	private static final String STATE_NEWS_ID = "STATE_NEWS_ID";
	public  static final String TAG           = NewsFragment.class.getSimpleName();

	/**
	 * Argument key for the news id to open at start; -1 or a missing key means start on the list.
	 */
	private static final String ARG_NEWS_ID = "ARG_NEWS_ID";

	private NewsAdapter newsAdapter;

	private OnNewsViewedListener listener;

	private View       emptyView;
	private RecyclerView newsList;
	private WebView    webView;

	private TextView titleView;

	private View closeButton;

	/**
	 * -1 means list mode. It is set from arguments in newInstance, from saved state in
	 * onViewCreated, and at the end of each showNews call.
	 */
	private long selectedNewsId = -1L;
	private List< News > getNewsList(){
		return App.getSessionManager().getNewsFeedManager().getNews();
	}

	/**
	 * True only when the arguments hold an id other than -1 and the session is logged in; for
	 * example, null args or a missing key give false.
	 */
	public static boolean hasNewsIdArgument( Bundle args ){
		return args != null && args.containsKey( ARG_NEWS_ID ) && args.getLong( ARG_NEWS_ID ) != -1 &&
		       App.getSessionManager().isLoggedIn();
	}

	private boolean hasSelectedNews(){
		return selectedNewsId != -1;
	}

	/**
	 * Refills the adapter from the feed. The empty view shows only in list mode when the adapter
	 * has zero items.
	 */
	private void updateList(){
		newsAdapter.updateItems( getNewsList(), true );
		emptyView.setVisibility( !hasSelectedNews() && newsAdapter.getItemCount() == 0 ?
				View.VISIBLE :
				View.GONE );
	}

	@SuppressLint( "RtlHardcoded" )
	private void showNews( long newsId ){
		// Without a subscription the id is forced to -1, so an id passed in arguments or saved
		// state still ends on the list.
		if( !isSubscribed() )
			newsId = -1;

		News news = newsAdapter.getNewsById( newsId );

		String url = null;

		boolean showWebView = false;

		if( newsId != -1 ){
			if( news != null ){
				// Builds a file URL to index.html in the item's data directory. Converting it
				// through URI to File lets the code check that the page exists before loading it.
				url = "file:///" + news.getDataDir().getAbsolutePath() + "/index.html";
				File f = null;

				try{
					f = new File( new URI( url ) );
				}
				catch( URISyntaxException e ){
					e.printStackTrace();
				}

				// A bad URI or a missing file shows an error dialog, and showWebView stays false,
				// so the code falls through to list mode.
				if( f != null && f.exists() ){
					showWebView = true;
				}
				else{
					showErrorMessage( R.string.news_display_error_message );
				}
			}
		}

		// news is non-null here, because showWebView is only set inside the news != null branch.
		if( showWebView ){
			// Marking as read happens only the first time an item is opened. The adapter is then
			// redrawn and the listener, if set, is told.
			if( !news.isViewed() ){
				App.getNewsRepository().markAsRead( news );

				newsAdapter.notifyDataSetChanged();

				if( listener != null ){
					listener.onNewsViewed();
				}
			}

			titleView.setText( news.getTitle() );

			float density         = getResources().getDisplayMetrics().density;
			FrameLayout.LayoutParams  titleLp = ( FrameLayout.LayoutParams ) titleView.getLayoutParams();
			titleLp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			// Converts 36dp to pixels; for example, a density of 2.0 gives a left margin of 72 px
			// on the left-aligned title.
			titleLp.leftMargin = ( int ) ( density * 36 );
			titleView.setLayoutParams( titleLp );
		}
		else{
			// List mode resets the title text and puts it back to centred with no margin, undoing
			// the layout used for item mode.
			titleView.setText( R.string.news_title );
			FrameLayout.LayoutParams titleLp = ( FrameLayout.LayoutParams ) titleView.getLayoutParams();
			titleLp.gravity = Gravity.CENTER;
			titleLp.leftMargin = 0;
			titleView.setLayoutParams( titleLp );
		}

		// The close button is hidden only in list mode with a hardware keyboard; in item mode it
		// stays visible so the user can get back to the list.
		closeButton.setVisibility( !showWebView && KeyboardUtils.hasHardwareKeyboard( requireContext() ) ?
				View.GONE :
				View.VISIBLE );

		newsList.setVisibility( showWebView ? View.GONE : View.VISIBLE );

		emptyView.setVisibility( !showWebView && newsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE );

		webView.setVisibility( showWebView ? View.VISIBLE : View.GONE );

		if( showWebView ){
			webView.loadUrl( url );
		}

		// Stores the shown id, or -1 when the list is shown instead.
		selectedNewsId = showWebView ? newsId : -1;
	}

	/**
	 * Writes the id into the given bundle and returns that same bundle; args must be non-null.
	 */
	public static Bundle withNewsId( Bundle args, long newsId ){
		args.putLong( ARG_NEWS_ID, newsId );
		return args;
	}

	/**
	 * Hands a listener to an instance already added under TAG, since the listener is not kept in
	 * saved state. Returns false when no such fragment exists.
	 */
	public static boolean attachListener( OnNewsViewedListener listener, FragmentManager fm ){
		Fragment f = fm.findFragmentByTag( TAG );

		if( f instanceof NewsFragment ){
			( ( NewsFragment ) f ).setListener( listener );

			return true;
		}

		return false;
	}

	private void showMessage( @StringRes int title, @StringRes int message ){
		AlertBuilder b = new AlertBuilder( requireActivity() );
		b.setTitle( title );
		b.setMessage( message );
		b.setPositiveButton( R.string.ok, R.drawable.ic_done_white_24dp, null );
		b.create().show();
	}

	private void showErrorMessage( @StringRes int message ){
		showMessage( R.string.news_error_title, message );
	}

	private void showNotSubscribedMessage(){
		showMessage( R.string.news_not_subscribed_title, R.string.news_not_subscribed_message );
	}

	/**
	 * True when the session is subscribed.
	 */
	private boolean isSubscribed(){
		return App.getSessionManager().isSubscribed();
	}

	@NonNull
	public static NewsFragment newInstance( Bundle arguments, OnNewsViewedListener listener ){
		NewsFragment f = new NewsFragment();

		if( arguments != null ){
			// The id goes straight into the field rather than into the fragment's arguments.
			f.selectedNewsId = arguments.getLong( ARG_NEWS_ID, -1 );
		}

		f.setListener( listener );

		return f;
	}

	@SuppressWarnings( "ConstantConditions" )
	public void setListener( OnNewsViewedListener listener ){
		this.listener = listener;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
		return inflater.inflate( R.layout.fragment_news, container, false );
	}

	@Override
	public boolean onNewsSynced( @NonNull List< News > news, boolean newsToLoad ){
		// Posts the refresh to the UI thread. Registration only lasts from onResume to onPause, so
		// this runs while the fragment is attached.
		requireActivity().runOnUiThread( this::updateList );

		return false;
	}

	@Override
	public void onPause(){
		super.onPause();
		// Matches the registration in onResume, so no sync callbacks arrive while paused.
		App.getSessionManager().unregisterSyncListener( this );
	}

	@Override
	public void onResume(){
		super.onResume();

		App.getSessionManager().registerSyncListener( this );

		// Refreshes on every resume to pick up feed changes made while paused.
		updateList();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ){
		super.onSaveInstanceState( outState );
		outState.putLong( STATE_NEWS_ID, selectedNewsId );
	}

	@Override
	public void onViewCreated( @NonNull View v, Bundle savedInstanceState ){
		super.onViewCreated( v, savedInstanceState );

		closeButton = v.findViewById( R.id.close );
		closeButton.setOnClickListener( this );

		titleView = v.findViewById( R.id.title );

		emptyView = v.findViewById( R.id.empty_view );

		newsList = v.findViewById( R.id.list );
		LinearLayoutManager layoutManager = new LinearLayoutManager( getContext() );
		newsList.setHasFixedSize( true );
		newsList.setLayoutManager( layoutManager );
		DividerItemDecoration divider = new DividerItemDecoration( v.getContext(), layoutManager.getOrientation() );
		newsList.addItemDecoration( divider );

		// The adapter receives the subscription state once, here at view creation.
		newsAdapter = new NewsAdapter( getContext(), getNewsList(), isSubscribed(), this );
		newsList.setAdapter( newsAdapter );

		webView = v.findViewById( R.id.web_view );
		webView.getSettings().setAllowFileAccess( true );

		if( savedInstanceState != null ){
			selectedNewsId = savedInstanceState.getLong( STATE_NEWS_ID );
		}

		showNews( selectedNewsId );
	}

	@Override
	public void onClick( View view ){
		final int id = view.getId();

		if( id == R.id.close ){
			// Close returns from an item to the list, and from the list it dismisses the dialog.
			if( hasSelectedNews() ){
				showNews( -1 );
			}
			else{
				dismiss();
			}
		}
	}

	@Override
	public void onNewsSelected( News news ){
		// Opens the item only with a subscription; otherwise it shows an explanation dialog and
		// stays on the list.
		if( isSubscribed() ){
			showNews( news.getId() );
		}
		else{
			showNotSubscribedMessage();
		}
	}

	@Override
	protected float getWidthRatio(){
		return 0.6f;
	}

	@Override
	protected float getHeightRatio(){
		return 0.7f;
	}

	@SuppressWarnings( "EmptyMethod" )
	public interface OnNewsViewedListener{

		/**
		 * A news item has been marked as viewed
		 */
		void onNewsViewed();
	}
}

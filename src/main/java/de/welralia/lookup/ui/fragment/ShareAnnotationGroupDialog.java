/*
 * A dialog that shares an annotation group under a chosen name and then lets the user pass the
 * resulting link on. onCreate resolves the group by uuid in the login store. The first view
 * creation shows progress and either syncs the groups (for a new group) or saves the group.
 * Results arrive through groupListener, which is registered only between onStart and onStop, and
 * each result is posted to the UI thread. setSharedState switches between an editable name with a
 * save button and a read-only link with send and share buttons. Progress visibility and the link
 * text survive recreation, but the save listener does not, so hosts reattach it with
 * attachListener.
 */
package de.welralia.lookup.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import java.util.Objects;

import unnamed.ApiException;
import unnamed.ErrorMessageHelper;
import unnamed.ExportHelper;
import unnamed.IntentStarter;
import unnamed.KeyboardUtils;
import unnamed.Preferences;
import unnamed.ReadRightsListener;

public class ShareAnnotationGroupDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Argument key holding the uuid of the group to share.
	 */
	private static final String ARG_SHARE      = "ARG_SHARE";
	private static final String STATE_PROGRESS = "STATE_PROGRESS";
	/**
	 * A non-empty saved link restores the shared layout in onViewCreated.
	 */
	private static final String STATE_LINK     = "STATE_LINK";

	private View contentView, progressView, sharedContainer;

	private EditText linkEdit;
	private TextView linkText;
	private View     sendButton, saveButton, shareButton;

	private Group group;

	private OnGroupSavedListener listener;

	/**
	 * Receives login store callbacks. Anything that touches views is posted through runOnUiThread,
	 * which drops the work once the dialog is detached.
	 */
	private ReadRightsListener groupListener = new ReadRightsListener(){
		// A share was just created: the link is shown and the group is marked shared under the
		// currently typed, trimmed name before the listener is told.
		private void applyShareCreated( String url ){
			setProgressVisible( false );

			linkText.setText( url );

			setSharedState( true );

			group.setShared( true );
			group.setShareName( getShareName() );

			listener.onGroupSaved( group );
		}

		// A null url means the group is not shared, so the name becomes editable and is prefilled
		// from the reader account. Otherwise the name and link are shown, and the listener is told
		// only when the shared flag or name changed; for example, a group already shared as "A"
		// reported as "A" triggers no callback.
		private void applyShareResult( String url, String shareName ){
			setProgressVisible( false );

			if( url != null ){
				linkEdit.setText( shareName );
				linkText.setText( url );

				setSharedState( true );

				if( !group.isShared() || !Objects.equals( group.getShareName(), shareName ) ){
					group.setShared( true );
					group.setShareName( shareName );

					listener.onGroupSaved( group );
				}
			}
			else{
				setSharedState( false );

				String defaultShareName = Preferences.formatShareName( App.getAuthManager().getReaderAccount() );
				linkEdit.setText( defaultShareName );
			}
		}

		@Override
		public void onShareFailed( String groupId, ApiException exception ){
			handleError( exception );
		}

		@Override
		public void onShareCreated( String groupId, String url ){
			runOnUiThread( () -> applyShareCreated( url ) );
		}

		@Override
		public void onShareUpdated( String groupId, String url, String shareName ){
			runOnUiThread( () -> applyShareResult( url, shareName ) );
		}

		@Override
		public void onGroupLoaded(){
			// only relevant while the group is still new
			if( !group.isNew() ){
				return;
			}

			ShareAnnotationGroupDialog.this.group = App.getLoginStore()
			                                           .findGroupByUuid( group.getUuid() );

			if( group != null && !group.isNew() ){
				App.getLoginStore()
				   .saveGroup( group );
			}
		}

		@Override
		public void onLoadFailed( ApiException exception ){
			// only relevant while the group is still new
			if( !group.isNew() ){
				return;
			}

			handleError( exception );
		}

		@Override
		public void onRemoteError( String groupId, ApiException exception ){
			handleError( exception );
		}
	};

	/**
	 * Callers go through showForGroup, which uses the class simple name as the tag that
	 * attachListener searches for.
	 */
	private static ShareAnnotationGroupDialog newInstance( String groupId, OnGroupSavedListener listener ){
		final Bundle arguments = new Bundle();
		arguments.putString( ARG_SHARE, groupId );

		ShareAnnotationGroupDialog d = new ShareAnnotationGroupDialog();
		d.setArguments( arguments );
		d.setListener( listener );

		return d;
	}

	private String getLinkText(){
		return linkText.getText()
		               .toString();
	}

	private String getShareName(){
		return linkEdit.getText()
		               .toString()
		               .trim();
	}

	private boolean isProgressVisible(){
		return progressView.getVisibility() == View.VISIBLE;
	}

	private void showError( ApiException exception ){
		// Shows the error alert and then closes this dialog.
		ErrorMessageHelper.showExceptionMessage( requireActivity(), exception, -1 )
		                  .setPositiveButton( R.string.ok, R.drawable.ic_done_white_24dp, null )
		                  .create()
		                  .show();
		dismiss();
	}

	private void handleError( ApiException exception ){
		// May be called off the UI thread: the stack trace is printed at once, and the alert is
		// posted.
		exception.printStackTrace();

		runOnUiThread( () -> showError( exception ) );
	}

	public static boolean attachListener( ShareAnnotationGroupDialog.OnGroupSavedListener listener, @NonNull FragmentManager fm ){
		Fragment f = fm.findFragmentByTag( ShareAnnotationGroupDialog.class.getSimpleName() );

		if( f instanceof ShareAnnotationGroupDialog ){
			( ( ShareAnnotationGroupDialog ) f ).setListener( listener );

			return true;
		}

		return false;
	}

	private void runOnUiThread( Runnable r ){
		Activity a = getActivity();

		// When the dialog is detached the runnable is dropped, so late callbacks after dismissal
		// do nothing.
		if( a != null )
			a.runOnUiThread( r );
	}

	public static void showForGroup( String groupId, @NonNull OnGroupSavedListener listener, @NonNull FragmentManager fm ){
		newInstance( groupId, listener ).show( fm, ShareAnnotationGroupDialog.class.getSimpleName() );
	}

	private void setProgressVisible( boolean visible ){
		progressView.setVisibility( visible ?
				View.VISIBLE :
				View.GONE );
	}

	private void setSharedState( boolean isShared ){
		// Shared mode locks the name, shows the link container and the send and share buttons, and
		// hides save; unshared mode does the reverse.
		if( isShared ){
			linkEdit.setEnabled( false );

			sharedContainer.setVisibility( View.VISIBLE );

			sendButton.setVisibility( View.VISIBLE );
			shareButton.setVisibility( View.VISIBLE );

			saveButton.setVisibility( View.GONE );
		}
		else{
			linkEdit.setEnabled( true );

			sharedContainer.setVisibility( View.GONE );

			sendButton.setVisibility( View.GONE );
			shareButton.setVisibility( View.GONE );

			saveButton.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public void onCreate( @Nullable Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );

		setStyle( STYLE_NO_TITLE, R.style.DialogCustomTheme );

		// requireNonNull throws when the dialog is created without arguments or without a group
		// id.
		Bundle arguments = Objects.requireNonNull( getArguments() );
		String groupId   = Objects.requireNonNull( arguments.getString( ARG_SHARE ) );

		// The group is resolved here once; onGroupLoaded may replace it with the synced copy.
		this.group = App.getLoginStore()
		                .findGroupByUuid( groupId );
	}

	@Nullable
	@Override
	public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ){
		return inflater.inflate( R.layout.layout_share_group, container, false );
	}

	@Override
	public void onStart(){
		super.onStart();
		// Paired with removal in onStop, so callbacks only arrive while the dialog is started.
		App.getLoginStore()
		   .addRightsListener( groupListener );
	}

	protected void setListener( OnGroupSavedListener listener ){
		this.listener = listener;
	}

	@Override
	public void onSaveInstanceState( Bundle outState ){
		super.onSaveInstanceState( outState );

		outState.putBoolean( STATE_PROGRESS, isProgressVisible() );
		// The link text decides the shared layout on restore, so an unshared dialog saves an empty
		// string.
		outState.putString( STATE_LINK, linkText.getText()
		                                        .toString() );
	}

	@Override
	public void onViewCreated( @NonNull View v, Bundle savedInstanceState ){
		super.onViewCreated( v, savedInstanceState );

		saveButton = v.findViewById( R.id.save_button );
		saveButton.setOnClickListener( this );

		shareButton = v.findViewById( R.id.share_button );
		shareButton.setOnClickListener( this );

		sendButton = v.findViewById( R.id.send_button );
		sendButton.setOnClickListener( this );

		final TextView infoText = v.findViewById( R.id.info_text );
		infoText.setText( group.isMaster() ?
				R.string.share_dialog_message_master :
				R.string.share_dialog_message_shared );

		linkEdit = v.findViewById( R.id.link_edit );
		linkText = v.findViewById( R.id.link_text );

		contentView = v.findViewById( R.id.content_view );

		sharedContainer = v.findViewById( R.id.shared_container );

		progressView = v.findViewById( R.id.progress_view );

		// Server work starts only on a fresh creation; after recreation the saved state is
		// restored and no new request is made.
		if( savedInstanceState == null ){
			setSharedState( group.isShared() );

			setProgressVisible( true );

			if( group.isNew() ){
				App.getLoginStore()
				   .syncGroups();
			}
			else{
				App.getLoginStore()
				   .saveGroup( group );
			}
		}
		else{
			if( savedInstanceState.getBoolean( STATE_PROGRESS, false ) ){
				setProgressVisible( true );
			}

			String url = savedInstanceState.getString( STATE_LINK, null );

			// An empty or null link restores the unshared layout.
			setSharedState( !TextUtils.isEmpty( url ) );

			linkText.setText( url );
		}
	}

	@Override
	public void onStop(){
		App.getLoginStore().removeRightsListener( groupListener );
		super.onStop();
	}

	@Override
	public void onClick( final View view ){
		switch( view.getId() ){
			case R.id.save_button:
				// Locks the name and shows progress until onShareCreated, onShareUpdated or a
				// failure callback arrives.
				linkEdit.setEnabled( false );

				setProgressVisible( true );

				// The trimmed name is sent to the login store and also stored through Preferences.
				String shareName = getShareName();

				App.getLoginStore()
				   .shareGroup( group, shareName );

				Preferences.saveShareName( shareName );

				KeyboardUtils.hideKeyboard( requireActivity(), linkEdit );
				break;

			case R.id.share_button:
				// Share passes the link with the subject to ExportHelper; send builds a message
				// containing both the share name and the link.
				String subject = getString( R.string.export_annotations_subject );
				String linkText = getLinkText();
				ExportHelper.shareText( requireContext(), "shared group", linkText, subject );
				break;

			case R.id.send_button:
				String message = getString( R.string.share_dialog_text_message, getShareName(), getLinkText() );
				IntentStarter.shareText( requireActivity(), message, R.string.export_annotations_title );
				break;
		}
	}

	@SuppressWarnings( "EmptyMethod" )
	public interface OnGroupSavedListener{
		void onGroupSaved( Group group );
	}
}

/*
 * Base activity that receives account, document-download and annotation-sync callbacks, turns most
 * of them into dialogs, and keeps a full-size status overlay in step with sync progress. The
 * lifecycle methods must run in the platform's order. attachBaseContext applies the chosen
 * language, onCreate sets up the window and action bar, and onPostCreate builds the overlay and
 * registers with the sync manager. onResume registers for auth events and annotation-sync
 * notifications and refreshes the banner; onPause and onDestroy undo those registrations.
 * Subclasses opt into banners by overriding the shouldShow methods, or supply their own status
 * through setStatusHolder.
 */
package de.welralia.lookup.ui.activity.base;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Pak;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.AccountsActivity;
import de.welralia.lookup.ui.activity.GadgetsActivity;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.activity.administration.AdministrationBaseActivity;
import de.welralia.lookup.ui.fragment.LoginFailedFragment;

import java.util.List;
import java.util.Objects;

import unnamed.AccountEvents;
import unnamed.ActivityDialogs;
import unnamed.AlertBuilder;
import unnamed.AnnotationSync;
import unnamed.ApiException;
import unnamed.DialogHelper;
import unnamed.DocumentRepository;
import unnamed.ErrorMessageHelper;
import unnamed.LocaleUtil;
import unnamed.Observable;
import unnamed.Preferences;
import unnamed.ReaderConnection;

@SuppressLint("Registered")
public class BaseActivity extends FragmentActivity implements AccountEvents.AccountListener,
  DocumentRepository.DocumentDownloadListener, Observable<AnnotationSync> {
  /**
   * Optional source of a custom status line, used only when neither sync banner applies; null
   * means no custom status.
   */
  private StatusHolder mStatusHolder;

  /**
   * View Holding the Status UI
   */
  private View statusView;

  /**
   * Holder for the Status Text
   */
  private TextView statusText;

  /**
   * Recursively unbinds the given view and all its children
   */
  @SuppressLint("NewApi")
  private void unbindViews(final View view) {
    // A view whose class name contains CircleImageView and whose parent is a SwipeRefreshLayout is
    // returned from at once, so neither it nor its drawables are touched.
    if (view.getClass().getSimpleName().contains("CircleImageView") &&
      view.getParent() instanceof SwipeRefreshLayout) {
      return;
    }

    // Clearing the callback detaches the drawable from this view before the background itself is
    // dropped.
    if (view.getBackground() != null) {
      view.getBackground().setCallback(null);
      view.setBackground(null);
    }

    // ImageView is not a ViewGroup, so an image view only loses its bitmap and the recursion stops
    // there.
    if (view instanceof ImageView) {
      ((ImageView) view).setImageBitmap(null);
    } else if (view instanceof ViewGroup) {
      // Children are unbound before removeAllViews, because after removal getChildCount would be
      // zero and they would be skipped.
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        unbindViews(((ViewGroup) view).getChildAt(i));
      }

      try {
        // AdapterView does not support removeAllViews and throws UnsupportedOperationException, so
        // adapter views keep their children. Any other failure is logged and ignored so that
        // teardown can continue.
        if (!(view instanceof AdapterView)) {
          ((ViewGroup) view).removeAllViews();
        }
      } catch (final Exception e) {
        Log.e(getClass().getSimpleName(), "unbindDrawables: failed to remove all sub-views");
        e.printStackTrace();
      }
    }
  }

  @Override
  public void showLibraryError(final ApiException apiException) {
    ErrorMessageHelper.showExceptionMessage(this, apiException, -1)
      .setPositiveButton(R.string.ok, R.drawable.ic_ok, null)
      .create()
      .show();
  }

  @Override
  public void showDocumentError(final ApiException apiException) {
    // Reader-login errors produce no dialog here; any other error shows the exception message with
    // a single OK button.
    if (!ErrorMessageHelper.isReaderLoginError(apiException)) {
      ErrorMessageHelper.showExceptionMessage(this, apiException, -1)
        .setPositiveButton(R.string.ok, R.drawable.ic_ok, null)
        .create()
        .show();
    }
  }

  @Override
  public void showNetworkError(final ApiException apiException) {
    ActivityDialogs.showNetworkError(this, apiException);
  }

  @Override
  public void showAuthError(final ApiException apiException) {
    ActivityDialogs.showAuthError(this, apiException);
  }

  @Override
  public void showLoginError(final String username, final String errorCodeStr) {
    // Same filter as showDocumentError, but it works on the raw error code string and names the
    // user in the message.
    if (!ErrorMessageHelper.isReaderLoginErrorCode(errorCodeStr)) {
      ErrorMessageHelper.createMessage(this, errorCodeStr, R.string.login_error, username)
        .setPositiveButton(R.string.ok, R.drawable.ic_ok, null)
        .create()
        .show();
    }
  }

  @Override
  public void showServerError(final String login, final String message, final ApiException apiException) {
    ActivityDialogs.showLoginFailure(this, login, message, apiException);
  }

  @Override
  public void showRetryPrompt(final ApiException apiException) {
    ActivityDialogs.showRetryPrompt(this, apiException);
  }

  @Override
  public void showPasswordError(final ApiException apiException) {
    ActivityDialogs.showPasswordError(this, apiException);
  }

  @Override
  public void showLimitError(final ApiException apiException) {
    ActivityDialogs.showLimitError(this, apiException);
  }

  @Override
  public void onSessionEnded() {
    DialogHelper.showDefaultDialog(this);
  }

  @Override
  public void onLogout() {
    ActivityDialogs.showLogoutDialog(this);
  }

  @Override
  public void showAccountsDialog(final String username, final String[] usernames) {
    // Picks the message from the usernames array. Null or empty keeps the logged-in message. A
    // single entry containing "@" gives the add-account text with the raw login; a single entry
    // without "@" gives the merge text with its display name. Two or more entries give the display
    // names joined with ", ", so {"a","b"} yields "A, B" when those are their display names.
    String message = getString(R.string.username_logged_message, username);

    if (usernames != null) {
      if (usernames.length == 1) {
        if (usernames[0].contains("@")) {
          message = getString(R.string.add_account_message, usernames[0]);
        } else {
          message = getString(R.string.merge_account_message,
            AccountEvents.getDisplayName(usernames[0], this));
        }
      } else if (usernames.length > 1) {
        final StringBuilder users = new StringBuilder();
        boolean first = true;
        for (final String login : usernames) {
          if (!first) {
            users.append(", ");
          }
          users.append(AccountEvents.getDisplayName(login, this));
          first = false;
        }

        message = getString(R.string.merge_accounts_message, users);
      }
    }

    new AlertBuilder(this)
      .setTitle(R.string.dialog_title_confirmation)
      .setMessage(message)
      .setPositiveButton(R.string.ok, R.drawable.ic_ok, null)
      .create()
      .show();
  }

  @Override
  public void onPakRecovered(final ApiException apiException) {
    ActivityDialogs.showPakRecovered(this, apiException);
  }

  /**
   * Does nothing by default; subclasses override it to react to finished document updates.
   */
  @Override
  public void onDocumentUpdated(final Document doc, final Version ver) {

  }

  @Override
  public void onReaderLoginDto(ApiException exception, ReaderLoginDTO readerLoginDTO) {
    ActivityDialogs.showReaderLoginDto(this, exception, readerLoginDTO);
  }

  @Override
  public void onReaderLoginResult(boolean success) {
    // Only a failed reader login shows a dialog; its message is built from the error code held by
    // the login store.
    if (!success) {
      ErrorMessageHelper.createMessage(this, App.getLoginStore().getErrorCode(), R.string.error_code_20005)
        .setNegativeButton(R.string.ok, R.drawable.ic_ok, null)
        .create()
        .show();
    }
  }

  @Override
  public void onProviderLogin(String readerLogin, ReaderLoginProvider providerName) {
    ActivityDialogs.showProviderLogin(this, readerLogin, providerName);
  }

  @Override
  public void onDocumentFailed(
    final Document doc, final Version ver, final ApiException apiException) {

  }

  @Override
  public void onPakUpdated(final Pak pak, final boolean boundToAnotherPerson) {

  }

  @Override
  public void showInfoMessage(final String message) {
    ActivityDialogs.showInfoMessage(this, message);
  }

  /**
   * Called through the sync-manager registration made in onPostCreate, so the overlay views
   * already exist.
   */
  @Override
  public void onSyncRefresh() {
    updateStatusBanner();
  }

  @Override
  public void onSyncUpdated() {
    updateStatusBanner();
  }

  @Override
  public void onSyncStateChanged(final AnnotationSync sync) {
    // runOnUiThread moves the banner update onto the main thread, whichever thread the annotation
    // sync notifies from.
    runOnUiThread(this::updateStatusBanner);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fullscreen is set only when the preference hides the status bar.
    if (!Preferences.isStatusBarShown()) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // Runs after super.onCreate and relies on getSafeActionBar, so a theme without an action bar
    // makes onCreate throw.
    setupActionBar();
  }

  @Override
  protected void onDestroy() {
    // Pairs with the addListener in onPostCreate. View unbinding follows the removal and comes
    // before super.onDestroy.
    App.getSyncManager().removeListener(this);
    unbindViews(findViewById(android.R.id.content));
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // Pairs with onResume, so auth events and annotation-sync notifications reach this activity
    // only while it is resumed.
    App.getTaskStore().getAnnotationSync().removeObserver(this);
    App.getAuthManager().removeListener(this);
    super.onPause();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, before the auth listener is added again in onResume.
    App.getAuthManager().flush();
  }

  @Override
  protected void onPostCreate(final Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // create status UI
    statusView = View.inflate(this, R.layout.library_status_layout, null);
    statusText = statusView.findViewById(R.id.status_text);

    // display the status view on top of everything
    final ViewGroup.LayoutParams statusParams = new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

    // addContentView places the overlay over the existing content at full width and height;
    // FILL_PARENT has the same value as MATCH_PARENT.
    addContentView(statusView, statusParams);
    // Registration comes after statusView and statusText are set, so sync callbacks never find
    // them unset.
    App.getSyncManager().addListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    App.getAuthManager().addListener(this);
    App.getTaskStore().getAnnotationSync().addObserver(this);

    // Banner state is refreshed on resume because changes made while paused were not observed.
    updateStatusBanner();
  }

  @Override
  protected void attachBaseContext(final Context newBase) {
    // An empty language preference means "follow the system". For example, with an empty
    // preference and a German system locale, the context is wrapped with "de". The preference is
    // then set to the sync_locale_system_default string, read from the localized resources.
    String lang = Preferences.getLanguage();

    final boolean isSystemLocale = TextUtils.isEmpty(lang);
    if (isSystemLocale) {
      lang = LocaleUtil.getSystemLocale().getLanguage();
    }

    final ContextWrapper localizedContext = LocaleUtil.wrapContext(newBase, lang);

    if (isSystemLocale) {
      Preferences.setLanguage(localizedContext.getResources().getString(R.string.sync_locale_system_default));
    }

    super.attachBaseContext(localizedContext);
  }

  @Override
  public void onNotified(final String message) {

  }

  @Override
  public void onReaderLoggedIn() {
    // Starts a sync in every case except one: the login store is not syncing while annotation sync
    // is in ANNOTATIONS_SYNCING. If a sync is already running, startSync is called again.
    if (App.getLoginStore().isSyncRunning()) {
      // sync in progress... "hard" resync
      App.getLoginStore().startSync();
    } else if (App.getTaskStore().getAnnotationSync()
      .getState() != AnnotationSync.SyncState.ANNOTATIONS_SYNCING) {
      // no sync in progress - start one
      App.getLoginStore().startSync();
    }
  }

  @Override
  public void onReaderLoggedOut() {
  }

  @Override
  public void onPakSynced(final Pak pak, final boolean boundToAnotherPerson) {
    // Same decision as onReaderLoggedIn, applied after a pak has been synced.
    if (App.getLoginStore().isSyncRunning()) {
      // sync in progress... "hard" resync
      App.getLoginStore().startSync();
    } else if (App.getTaskStore().getAnnotationSync()
      .getState() != AnnotationSync.SyncState.ANNOTATIONS_SYNCING) {
      // no sync in progress - start one
      App.getLoginStore().startSync();
    }
  }

  @Override
  public void onPakError(final Pak pak, final String errorMessageCode) {
    // The device-limit code is checked before the reader-login filter, so it always opens the
    // gadget management fragment with the pak's credentials. A pak bound to another account is
    // passed to the auth manager; other codes that are not reader-login codes get a message
    // dialog.
    if (errorMessageCode.equals("limit.of.mac.was.exceeded")) {
      // display gadget management dialog for devices limit exceeded
      LoginFailedFragment.newInstance(pak.getLogin(), pak.getPassword(), null, GadgetsActivity.AccountType.PAK)
        .show(getSupportFragmentManager(), LoginFailedFragment.TAG);
    } else if (!ErrorMessageHelper.isReaderLoginErrorCode(errorMessageCode)) {
      if ("pak.is.bound.to.other.reader.account".equals(errorMessageCode)) {
        App.getAuthManager().handleBoundPak(pak.getLogin());
      } else {
        ErrorMessageHelper.createMessage(this, errorMessageCode, R.string.error_code_20003, pak.getLogin())
          .setPositiveButton(R.string.ok, R.drawable.ic_ok, null).create().show();
      }
    }
  }

  @Override
  public void showBoundPaks(final List<Pak> paks) {
    // The header string is followed by one pak login per line; an empty list leaves only the
    // header.
    final StringBuilder paksMessage = new StringBuilder(getString(R.string.activation_code_login_message));
    for (final Pak pak : paks) {
      paksMessage.append("\n").append(pak.getLogin());
    }

    new AlertBuilder(this)
      .setMessage(paksMessage.toString())
      .setPositiveButton(R.string.ok, R.drawable.ic_ok, null)
      .setTitle(R.string.dialog_title_info)
      .create()
      .show();
  }

  @Override
  public void showPakListDialog(final String title, final List<com.softproduct.mylbw.api.impl.dto.GadgetNameAndMac> paks) {
    ActivityDialogs.showPakListDialogWithTitle(this, title, paks);
  }

  @Override
  public void showPakList(final List<com.softproduct.mylbw.api.impl.dto.GadgetNameAndMac> paks) {
    ActivityDialogs.showPakListDialog(this, paks);
  }

  @Override
  public void showReaderError(final String username, final String errorCodeStr) {
    // Unlike showLoginError, this shows a dialog for every error code, reader-login codes
    // included.
    ErrorMessageHelper.createMessage(this, errorCodeStr, R.string.username_logged_message, username)
      .setPositiveButton(R.string.ok, R.drawable.ic_ok, null).create().show();
  }

  @Override
  public void showPakErrors(final List<Pak> paks) {
    // Each pak with an error is handled in turn, so several failures can open several dialogs or
    // fragments. Here the reader-login filter runs before the device-limit check, the opposite of
    // onPakError.
    for (final Pak pak : paks) {
      final String errorCode = pak.getError();
      if (!ErrorMessageHelper.isReaderLoginErrorCode(errorCode)) {
        if (errorCode.equals("limit.of.mac.was.exceeded")) {
          // display device(gadget) management dialog for devices limit exceeded
          // case
          LoginFailedFragment.newInstance(pak.getLogin(), pak.getPassword(), null,
            GadgetsActivity.AccountType.PAK).show(getSupportFragmentManager(), LoginFailedFragment.TAG);
        } else {
          // No title resource is given to the message builder; the warning title is set
          // afterwards.
          ErrorMessageHelper.createMessage(this, errorCode, -1, pak.getLogin())
            .setTitle(R.string.dialog_title_warning)
            .setPositiveButton(R.string.ok, R.drawable.ic_ok, null)
            .create()
            .show();
        }
      }
    }
  }

  @Override
  public void showPakError(final String login, final ApiException exception) {
    ActivityDialogs.showPakError(this, login, exception);
  }

  @Override
  public void showRetryDialog(final String login, final ApiException exception) {
    ActivityDialogs.showLoginCodeError(this, login, exception);
  }

  @Override
  public void onAutoSyncChanged(final boolean success) {
    ActivityDialogs.showOperationResult(this, success);
  }

  @Override
  public void onSocialLoginResult(final SocialNet socialNet, final boolean success) {
    ActivityDialogs.showSocialLoginResult(this, socialNet, success);
  }

  @Override
  public void onSocialAuthFailed(final String userLogin, final String errorMessage) {
  }

  @Override
  public void showAccountMessage(String message) {
    ActivityDialogs.showAccountMessage(this, message);
  }

  /**
   * Called from onCreate; subclasses can override it to change the action bar set up there.
   */
  protected void setupActionBar() {
    final ActionBar actionBar = getSafeActionBar();
    // show Custom Actionbar
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);
  }

  /**
   * Defaults to false, so annotation-sync progress is shown only in subclasses that override this.
   */
  protected boolean shouldShowSyncBanner() {
    return false;
  }

  /**
   * Defaults to false; this banner takes priority over the sync banner when both apply.
   */
  protected boolean shouldShowReaderBanner() {
    return false;
  }

  /**
   * Banner priority is reader connection, then annotation sync, then the StatusHolder status. For
   * example, if the reader connection is STARTED but shouldShowReaderBanner is false, while
   * annotations are syncing and shouldShowSyncBanner is true, the synchronizing text is shown. If
   * nothing applies, the overlay is set to GONE.
   */
  protected void updateStatusBanner() {
    final boolean readerConnectionIsInProgress = App.getTaskStore().getReaderConnection()
      .getState() == ReaderConnection.ConnectionState.STARTED;

    final boolean annotationSyncIsInProgress = App.getTaskStore().getAnnotationSync()
      .getState() == AnnotationSync.SyncState.ANNOTATIONS_SYNCING;

    if (readerConnectionIsInProgress && shouldShowReaderBanner()) {
      statusView.setVisibility(View.VISIBLE);
      statusText.setText(R.string.status_reader_synchronizing);
    } else if (annotationSyncIsInProgress && shouldShowSyncBanner()) {
      statusView.setVisibility(View.VISIBLE);
      statusText.setText(R.string.status_synchronizing);
    } else {
      if (mStatusHolder != null
        && mStatusHolder.getStatus().isVisible()) {
        statusView.setVisibility(View.VISIBLE);
        final String message = mStatusHolder.getStatus().getMessage();
        statusText.setText(message);
      } else {
        statusView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Does not refresh the overlay by itself; the new holder takes effect at the next
   * updateStatusBanner call.
   */
  protected void setStatusHolder(StatusHolder statusHolder) {
    mStatusHolder = statusHolder;
  }

  @Override
  public void onWindowFocusChanged(final boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Only library, reader, accounts and administration activities lay out behind the navigation
    // bar when they gain focus; other subclasses keep their default system UI flags.
    if (hasFocus && (this instanceof LibraryActivity
      || this instanceof ReaderActivity
      || this instanceof AccountsActivity
      || this instanceof AdministrationBaseActivity)) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
  }

  /**
   * Throws NullPointerException instead of returning null when the window has no action bar.
   */
  public ActionBar getSafeActionBar() {
    final ActionBar actionBar = getActionBar();
    Objects.requireNonNull(actionBar);
    return actionBar;
  }

  /**
   * Implementations must return a non-null StatusInfo from getStatus, because updateStatusBanner
   * reads it without a null check.
   */
  public interface StatusHolder {
    interface StatusInfo {
      boolean isVisible();
      String getMessage();
    }

    StatusInfo getStatus();
  }
}

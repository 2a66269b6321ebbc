/*
 * Decides what happens when a document or a link target is opened. It checks the versions held in
 * App's document store for ownership, trial access and download state. A readable downloaded
 * version goes to OpenCallback. Otherwise a dialog explains why it cannot open, or offers to start
 * or resume the download through openDocument. Whether a download counts as paused or running
 * comes from the task store's job state. Dialogs are built with AlertBuilder, and each one logs a
 * warning under TAG.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.AccountsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.DownloadEvent.DownloadState;

public class VersionOpener {

  public interface OpenCallback {
    void onOpen(Version version, ItemKey key);
  }

  public static final String TAG = "VersionOpener";

  /**
   * latestDownloaded is the newest downloaded version, or null. The resume flag passed on to the
   * dialogs reaches openDocument: true resumes an existing download and false starts a new one.
   */
  private static void openVersion(Context context, Version version, Version latestDownloaded, OpenCallback callback) {
    // A downloaded version opens at once with a key for the whole version, and latestDownloaded is
    // ignored.
    if (version.isDownloaded()) {
      callback.onOpen(version, ItemKey.forVersion(version.getVersionId()));
      return;
    }
    if (version.isDownloading()) {
      // A job in NOT_RUNNING state leads to a resume offer, while any other state means the
      // download is still in progress.
      if (App.getTaskStore().getDownloadJob(version.getVersionId()).getState() == DownloadState.NOT_RUNNING) {
        if (latestDownloaded == null) {
          showNotDownloaded(context, version.getVersionId(), version.getActualSize(), true);
        } else {
          showNewerVersion(context, version.getVersionId(), version.getActualSize(), latestDownloaded.getVersionId(), true, callback);
        }
      } else {
        showDownloading(context);
      }
    } else {
      if (latestDownloaded == null) {
        showNotDownloaded(context, version.getVersionId(), version.getActualSize(), false);
      } else {
        showNewerVersion(context, version.getVersionId(), version.getActualSize(), latestDownloaded.getVersionId(), false, callback);
      }
    }
  }

  /**
   * Help is available only when the root help URL resource is a non-empty string.
   */
  public static boolean canShowHelp(Context context) {
    int resId = R.string.help_root_url;
    String url = context.getString(resId);
    return !TextUtils.isEmpty(url);
  }

  private static void onOpenAccountsClick(Context context, DialogInterface dialog) {
    Intent accounts = new Intent(context, AccountsActivity.class);
    context.startActivity(accounts);
  }

  /**
   * The dialog's view argument is unused; the flag decides between resume and start.
   */
  private static void onOpenClick(Context context, long versionId, boolean resume, View view) {
    openDocument(context, versionId, resume);
  }

  /**
   * Orders versions by ascending id.
   */
  private static int compare(Version first, Version second) {
    return Long.compare(first.getVersionId(), second.getVersionId());
  }

  private static void showDocumentNotFound(Context context) {
    Log.w(TAG, "document not found");
      new AlertBuilder(context)
                      .setMessage(R.string.version_not_found)
                      .setCloseButton(R.string.text_button_ok, R.drawable.ic_dialog_ok, null)
                      .create()
                      .show();
  }

  private static void showDownloading(Context context) {
    Log.w(TAG, "downloading");
      new AlertBuilder(context)
                      .setMessage(R.string.version_downloading)
                      .setCloseButton(R.string.text_button_ok, R.drawable.ic_dialog_ok, null)
                      .create()
                      .show();
  }

  private static void showNoReadRights(Context context, boolean isWritable) {
    Log.w(TAG, "no read rights");
    AlertBuilder builder = new AlertBuilder(context)
                      .setMessage(R.string.version_no_read_rights)
                      .setCloseButton(R.string.text_button_ok, R.drawable.ic_dialog_ok, null);
    // For writable callers, closing the dialog by any means opens the accounts screen.
    if (isWritable) {
      builder.setOnDismissListener(dialog -> onOpenAccountsClick(context, dialog));
    }
    builder.create().show();
  }

  private static void showNotDownloaded(Context context, long versionId, long actualSize, boolean resume) {
    Log.w(TAG, "not downloaded");
    String fmt = DocumentUtils.getTextWithSize(context, R.string.version_download, actualSize);

      new AlertBuilder(context)
                      .setMessage(R.string.version_not_downloaded)
                      .setActionButton(fmt, R.drawable.ic_action_open, R.drawable.ic_version_download, view -> onOpenClick(context, versionId, resume, view))
                      .setCancelButton(R.string.button_cancel, R.drawable.ic_dialog_cancel, null)
                      .create()
                      .show();
  }

  /**
   * The URL is the root string followed by the accounts page string, and it is launched only when
   * some activity can handle it.
   */
  public static void openHelpUrl(Context context) {
    int rootResId = R.string.help_root_url;
    int nameResId = R.string.help_page_accounts;
    String url = context.getString(rootResId) + context.getString(nameResId);
    Intent help = new Intent(Intent.ACTION_VIEW);
    Uri uri = Uri.parse(url);
    help.setData(uri);
    if (DocumentUtils.canResolveIntent(context, help)) {
      context.startActivity(help);
    }
  }

  /**
   * Looks the version up again, because it could be gone by the time the dialog button is pressed.
   */
  private static void openDocument(Context context, long id, boolean resume) {
    Version version = App.getDocumentStore().getVersion(id);
    if (version == null) {
      showDocumentNotFound(context);
      return;
    }
    DocumentStore store = App.getDocumentStore();
    if (resume) {
      store.resumeDownload(id);
    } else {
      store.startDownload(id);
    }
  }

  public static void openDocumentById(Context context, long id, OpenCallback callback, boolean isWritable) {
    Version minimum;
    List<Version> versions;
    if (App.getDocumentStore().getDocument(id) == null) {
        showDocumentNotFound(context);
    } else {
      minimum = null;
      versions = App.getDocumentStore().getVersions(id);
      if (versions != null && !versions.isEmpty()) {
        List<Version> sorted = new ArrayList<Version>(versions);
        // After sorting by ascending id, each later match overwrites the earlier one, so owner,
        // trial and show end up as the highest-id version with each flag. For example, ids 3
        // (owner, downloaded) and 5 (owner, not downloaded) give owner 5 and show 3, and
        // openVersion then proposes the newer version 5.
        Collections.sort(sorted, (first, second) -> compare(first, second));
        Version owner = null;
        Version trial = null;
        Version show = minimum;
        for (Version version : sorted) {
          if (version.isOwner()) {
            owner = version;
          }
          if (version.isTrialReading()) {
            trial = version;
          }
          if (version.isDownloaded()) {
            show = version;
          }
        }
        // Ownership takes precedence over trial access; when neither is present, the user is told
        // there are no read rights.
        if (owner != null) {
          openVersion(context, owner, show, callback);
        } else {
          if (trial != null) {
            openVersion(context, trial, show, callback);
          } else {
            showNoReadRights(context, isWritable);
          }
        }
      } else {
          showDocumentNotFound(context);
      }
    }
  }

  public static void openDestination(Context context, ItemKey key, OpenCallback callback, boolean isWritable) {
    Version version;
    boolean show;
    boolean result;
    if (key.hasVersionId()) {
      version = App.getDocumentStore().getVersion(key.getVersionId());
    } else {
      version = null;
    }
    if (version == null) {
        showDocumentNotFound(context);
      return;
    }
    show = false;
    // A non-owner can open only a downloaded trial version, and only when the key is unrestricted
    // or its page is a trial page. The page is 1-based, so page 1 is looked up as index 0, and a
    // negative result means the page is not a trial page. Non-owners are never offered a download.
    if (!version.isOwner()) {
      if (version.isTrialReading()) {
        result = false;
        if (version.isDownloaded()) {
          if (key.isUnrestricted()) {
            result = true;
          } else {
            int trialIndex = App.getDocumentStore().findTrialPage(key.getVersionId(), key.getPage() - 1);
            result = trialIndex >= 0;
          }
        }
      } else {
        result = false;
      }
      if (result) {
        show = true;
      }
      if (!show) {
        showNoReadRights(context, isWritable);
        return;
      }
    } else {
      // Owners are offered a resume or a fresh download, or are told a download is running, before
      // anything opens.
      if (version.isDownloading()) {
        if (App.getTaskStore().getDownloadJob(version.getVersionId()).getState() == DownloadState.NOT_RUNNING) {
          showNotDownloaded(context, version.getVersionId(), version.getActualSize(), true);
        } else {
          showDownloading(context);
        }
        return;
      } else {
        if (!version.isDownloaded()) {
          showNotDownloaded(context, version.getVersionId(),
                  version.getActualSize(), false);
          return;
        }
      }
    }
    // The original key is passed on, so the requested position inside the version is kept.
    callback.onOpen(version, key);
  }

  /**
   * Offers three choices: download the newer version currentId (starting or resuming as given by
   * the resume flag), read the downloaded version downloadedId by loading it again and opening it
   * with a whole-version key, or cancel.
   */
  private static void showNewerVersion(Context context, long currentId, long currentSize,
                                       long downloadedId, boolean resume, OpenCallback callback) {
    Log.w(TAG, "proposing newer version");
    String msg = DocumentUtils.getTextWithSize(context, R.string.version_download, currentSize);
    new AlertBuilder(context)
            .setMessage(R.string.version_newer_available)
            .setActionButton(msg, R.drawable.ic_action_open, R.drawable.ic_version_download, view -> onOpenClick(context,
                    currentId, resume, view))
            .setSecondaryButton(R.string.document_read, R.drawable.ic_action_open, view -> callback.onOpen(
                    App.getDocumentStore().getVersion(downloadedId), ItemKey.forVersion(downloadedId)))
            .setCancelButton(R.string.button_cancel, R.drawable.ic_dialog_cancel, null)
            .create().show();
  }
}

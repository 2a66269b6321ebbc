/*
 * Runs the annotation side panel of a PDF reader and of a separate annotations list screen. It
 * turns PdfView selection and tap events into new, restyled, resized or deleted annotations,
 * stored through AnnotationRepository. It also adds text, URL, sound, image, camera and PDF
 * attachments to the selected annotation. With a PDFFragment the selected entry is found by
 * scanning the annotations list; without one a PanelHost supplies the sliding menu and
 * currentAnnotation is used. Picker results arrive through handleActivityResult. Recreation goes
 * through saveState, restoreState and then restoreSelection, which replays results that arrived
 * meanwhile. Image and PDF copies run on an IO thread and report back on the main thread.
 */
package unnamed;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.Annotation.AnnotationColor;
import com.softproduct.mylbw.model.Annotation.AnnotationType;
import com.softproduct.mylbw.model.AnnotationContent.ContentType;
import com.softproduct.mylbw.model.AnnotationPlace;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.MimeType;
import com.softproduct.mylbw.model.Version;
import com.softproduct.mylbw.model.docinfo.LinkInfo;
import com.softproduct.mylbw.model.docinfo.Word;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.activity.administration.AdministrationBaseActivity;
import de.welralia.lookup.ui.fragment.AnnotationGroupPickerFragment;
import de.welralia.lookup.ui.fragment.AnnotationsFragment;
import de.welralia.lookup.ui.fragment.PDFFragment;
import de.welralia.lookup.ui.view.BookmarkView;
import de.welralia.lookup.ui.view.PdfView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import unnamed.AnnotationEntry.AnnotationAttachment;
import unnamed.AnnotationEntry.SelectionState;
import unnamed.AnnotationObserver.ObserverListener;

/**
 * One instance receives both the text-selection callbacks and the annotation callbacks of PdfView,
 * so selection state for new and existing annotations is kept in one place.
 */
public class AnnotationPanelController implements PdfView.OnTextSelectionListener, PdfView.OnAnnotationListener {
    /**
     * Request codes passed to startForFragment and matched again in handleActivityResult. The
     * three values have to stay distinct, or one picker's result would be read as another's.
     */
    private static final int REQUEST_IMAGE = 10;
    private static final int REQUEST_CAMERA = 11;
    private static final int REQUEST_PDF = 12;

    /**
     * Bundle keys written by saveState and read by restoreState; both sides must use the same key
     * for each value.
     */
    private static final String EXTRA_ANNOTATION_UUID = "EXTRA_ANNOTATION_UUID";
    private static final String EXTRA_SELECTION_TYPE = "EXTRA_SELECTION_TYPE";
    private static final String EXTRA_ANNOTATION_PANEL_OPENED = "EXTRA_ANNOTATION_PANEL_OPENED";
    private static final String EXTRA_CAMERA_IMAGE_URI = "EXTRA_CAMERA_IMAGE_URI";

    /**
     * Static, so every controller in the process shares one hub. It is created lazily by
     * getObserverHub rather than here.
     */
    private static AnnotationObserver observerHub;
    /**
     * One fixed file in the app's external files directory. Each camera capture writes to this
     * same path, and both handleActivityResult and restoreSelection read the photo back from it.
     */
    private final String                      cameraFilePath;
    private final View.OnClickListener        textClick;
    private final View.OnClickListener        imageClick;
    private final View.OnClickListener        cameraClick;
    private final View.OnClickListener        recordClick;
    private final View.OnClickListener        pdfClick;
    private final View.OnClickListener        urlClick;
    /**
     * Unlike the other click listeners these are not final, so they can be reassigned after
     * construction.
     */
    protected     View.OnClickListener        deleteClick;
    protected     View.OnClickListener        exportClick;
    protected     View.OnClickListener        shareClick;
    private final AnnotationGroupPickerFragment.Listener groupPickerListener;
    private final AttachmentCallback attachmentCallback;
    /**
     * A method reference to onMenuClosed. initPanel installs it on whichever sliding menu it
     * opens.
     */
    protected     SlidingMenu.OnClosedListener onMenuClosedListener = this::onMenuClosed;
    protected     long                         versionId;
    protected     ActionMode                   actionMode;
    /**
     * Set to true in showPanel. saveState reads it in list mode to decide whether a selection is
     * worth saving.
     */
    protected     boolean   panelVisible;
    protected     View      panelView;
    protected     SlidingMenu slidingMenu;
    protected     View headerView;
    protected     PanelHost   host;
    protected     AnnotationListAdapter adapter;
    /**
     * Only the PDFFragment constructor creates this list. With the host constructor it stays null
     * until it is assigned, so methods that iterate it need reader mode or an assignment first.
     */
    protected     List<AnnotationEntry> annotations;
    protected CloseListener closeListener;
    /**
     * An entry built from a text selection that is not yet in annotations or in the repository.
     * updateAnnotationStyle stores it and then clears this field; clearNewSelection drops it.
     */
    protected AnnotationEntry newAnnotation;
    protected FragmentActivity   activity;
    /**
     * Comes from saved state. When it is true, restoreSelection reopens the panel for the restored
     * selection and applies pending attachments.
     */
    protected boolean annotationPanelOpened;
    /**
     * At most one of the three input footers is in the list at a time. Each show method refuses
     * while any of these flags is set.
     */
    private   boolean textFooterShown        = false;
    private   boolean soundFooterShown       = false;
    private   boolean urlFooterShown         = false;
    /**
     * Holds the attachment copy subscriptions until release disposes them. After dispose, RxJava
     * disposes any later addition at once.
     */
    protected CompositeDisposable     disposables  = new CompositeDisposable();
    private   AnnotationLoadTask      loadTask;
    private   ListView                listView;
    private   View                    textFooter;
    private   EditText                textInput;
    private   PDFFragment             pdfFragment;
    private   View                    soundFooter;
    private   View                    recordButton;
    private   Chronometer             chronometer;
    private   View                    recordStatusView;
    private   AudioRecorder           recorder;
    private   File                    recordFile;
    private   View                    urlFooter;
    private   EditText                urlInput;
    private   AnnotationActionCallback actionModeCallback;
    /**
     * Restored from an ordinal in saved state; restoreSelection applies it to the entry it finds
     * by annotationUuid.
     */
    private   SelectionState selectionType;
    /**
     * Set when the camera is launched and saved in saveState, so a recreated activity can still
     * tell that a capture was under way.
     */
    private       Uri cameraImageUri;
    /**
     * A picked image or PDF that arrived while annotationUuid was still set, that is, before
     * restoreSelection had run. restoreSelection attaches it and then clears the field.
     */
    private       Uri pendingImageUri;
    private       Uri pendingFileUri;
    /**
     * Set when a camera result arrives and no annotation is selected yet; restoreSelection then
     * attaches the photo from cameraFilePath.
     */
    private       boolean pendingCameraCapture;
    private       String  bookmarkUuid;
    private       AnnotationEntry pendingAnnotation;
    /**
     * The uuid read from saved state. While it is non-null, handleActivityResult keeps picked URIs
     * pending instead of attaching them. restoreSelection (when the panel was open) and
     * onMenuClosed clear it.
     */
    protected     String annotationUuid;
    /**
     * Uuid of the annotation last tapped in the reader. findSelected treats it as selected even
     * after its selection state has been reset; onMenuClosed forgets it in reader mode.
     */
    private       String focusedUuid;
    protected     AnnotationEntry currentAnnotation;

    /**
     * Kept in ascending order by insertSorted. Callers that add items some other way break that
     * order.
     */
    private final List<AnnotationRank> sortedItems = new LinkedList<>();

    /**
     * Reader mode. Host is null here, so initPanel takes the sliding menu from the ReaderActivity
     * instead. Only this constructor creates the annotations list and the action mode callback.
     */
    public AnnotationPanelController(final PDFFragment fragment) {
        this(fragment.requireActivity(), null, fragment.getVersionId());
        pdfFragment = fragment;

        annotations = new ArrayList<>();

        actionModeCallback = new AnnotationActionCallback(this);
    }

    /**
     * Used directly for the list screen, where host supplies the sliding menu and panel view. The
     * annotations list and actionModeCallback are left null.
     */
    public AnnotationPanelController(FragmentActivity activity,
                                     PanelHost host,
                                     long versionId) {
        textClick = v -> onTextMenuClick(v);
        imageClick = v -> onImageClick(v);
        // Open footers are committed first so that typed text or a running recording becomes an
        // attachment before the camera app takes over. createNewFile returning false for an
        // existing file is harmless, since the capture overwrites it. An IOException only prints a
        // trace, and the camera is not started.
        cameraClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit text footers if it opened
                commitTextNote();
                commitSoundRecording();
                commitUrl();

                File file = null;
                try {
                    file = new File(cameraFilePath);
                    file.createNewFile();

                    // Stored before the camera starts so that saveState can keep it if the
                    // activity is recreated while the camera app is in front.
                    cameraImageUri = FileProvider.getUriForFile(getActivity(),
                                                      "de.welralia.careum.file_provider",
                                                      file);

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    // Read and write grants let the camera app write the photo through the content
                    // URI into this app's file.
                    cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startForFragment(cameraIntent, REQUEST_CAMERA);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        recordClick = v -> onRecordClick(v);
        pdfClick = v -> onPdfClick(v);
        urlClick = v -> onUrlClick(v);
        deleteClick = v -> showDeleteDialog(v);
        exportClick = v -> onExportClick(v);
        shareClick = v -> onShareClick(v);
        // Updates every entry whose uuid matches; the loop has no break, so duplicates would all
        // change. Each match is persisted through the annotation manager and mirrored on the
        // entry.
        groupPickerListener = new AnnotationGroupPickerFragment.Listener() {
            @Override
            public void onGroupsSelected(List<String> groupIds, String annotationUuid) {
                // A null annotationUuid means there is nothing to update.
                if (annotationUuid == null) return;
                for (AnnotationEntry annotation : annotations) {
                    if (annotationUuid.equals(annotation.getAnnotation().getUuid())) {
                        Annotation annot = annotation.getAnnotation();
                        App.getAnnotationManager().updateGroups(annot,
                                                                            groupIds);
                        annotation.setGroups(groupIds);
                    }
                }
            }
        };

        this.activity = activity;
        this.host = host;

        // The same path is reused for every capture, so a second photo replaces the first one
        // before it is copied.
        cameraFilePath = activity.getExternalFilesDir(null) + File.separator + "cam_temp.jpeg";

        // All three callbacks run on the main thread. onAnnotationAdded runs at once from
        // attachFile, before the copy starts. onDataChanged and onAttachmentFailed arrive later
        // through observeOn(mainThread()).
        attachmentCallback = new AttachmentCallback() {
            @Override
            public void onDataChanged() {
                adapter.notifyDataSetChanged();
                refreshPdfView();
            }

            @Override
            public void onAnnotationAdded(final AnnotationEntry annotation) {
                notifyAnnotationChanged(annotation);
                adapter.setAnnotation(annotation);
                scrollToFooter(false);
            }

            @Override
            public void onAttachmentFailed(final AnnotationEntry entry,
                                           final AnnotationAttachment attachment,
                                           final Throwable error) {
                Log.e("PickFileTask", "An exception has been occurred.", error);

                // The attachment created before the copy is removed again, and the adapter is
                // rebound to currentAnnotation so the list no longer shows it.
                entry.getAttachments().remove(attachment);
                adapter.setAnnotation(currentAnnotation);
                final Toast toast;
                switch (attachment.getContentType()) {
                    case Image:
                        toast = Toast.makeText(getActivity(),
                                               R.string.error_image_add_failed,
                                               Toast.LENGTH_LONG);
                        break;

                    case PDF:
                        // FileSizeException comes from copyPdfUriToFile when the file exceeds the
                        // size cap; every other PDF failure gets the general message.
                        @StringRes final int resId = error instanceof FileSizeException ?
                                R.string.error_attachment_size : R.string.error_attachment_failed;
                        toast = Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG);
                        break;

                    // Only Image and PDF failures show a toast; for other types the attachment is
                    // removed without a message.
                    default:
                        return;
                }
                toast.show();
            }
        };

        // In the PDFFragment constructor this value is the document version id. shareAnnotation
        // passes it to getVersion, and bindHeader passes it to isPageAccessible.
        setVersionId(versionId);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast is erased at run time, so the original exception is thrown unchanged.
        // The declared return type lets callers write throw sneakyThrow(t), which the compiler
        // accepts as ending the path.
        throw (T) t;
    }

    /**
     * sourceFile is deleted in the finally block, so it is removed even when the copy fails. In
     * attachImageFile the source and the copied file are the same camera file.
     */
    private static void copyAndDelete(final File sourceFile,
                                      final File attachmentFile,
                                      final File temporaryFile) throws IOException {
        try {
            FileUtils.copyFile(attachmentFile, temporaryFile);
        } finally {
            sourceFile.delete();
        }
    }

    /**
     * The stream is closed by try-with-resources. A null stream from the resolver becomes a
     * NullPointerException, which the Rx chain delivers to notifyFailure.
     */
    private static void copyUriToFile(final Uri uri,
                                      final File attachmentFile) throws IOException {
        try (final InputStream in = App.getContext().getContentResolver().openInputStream(uri)) {
            Objects.requireNonNull(in);
            FileUtils.copyStream(in, attachmentFile);
        }
    }

    /**
     * The whole file is written before its size is checked. Catching Throwable and rethrowing
     * through sneakyThrow lets the checked FileSizeException pass a method that only declares
     * IOException.
     */
    private static void copyPdfUriToFile(final Uri uri,
                                         final File attachmentFile) throws IOException {
        try {
            try (final InputStream in = App.getContext().getContentResolver().openInputStream(uri)) {
                Objects.requireNonNull(in);
                StreamUtils.writeToFile(in, attachmentFile);

                // 10485760 is 10 × 1024 × 1024 bytes. A 12 MB PDF is copied completely, then
                // deleted here, and the failure toast shows the size message.
                if (attachmentFile.length() > 10485760L) {
                    attachmentFile.delete();
                    throw new FileSizeException();
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The note of a PDF attachment is the display name of the picked file, looked up from its URI.
     */
    private static void setAttachmentNote(final Uri uri,
                                          final AnnotationAttachment attachment) {
        attachment.getContent()
                       .setNote(DocumentUtils
                                                 .getFileName(App.getContext(), uri));
    }

    /**
     * Runs on the IO scheduler. The steps go in this order: write the data to the temp file, set
     * it as the attachment's file, let the callback fill in the note, save through the repository,
     * and then delete the temp file. An exception stops the sequence at that step and reaches
     * notifyFailure.
     */
    private static <T> AnnotationAttachment writeAttachment(final ContentWriter<T> contentWriter,
                                                            final T data,
                                                            final File tempFile,
                                                            final AnnotationAttachment attachment,
                                                            final ResultCallback<AnnotationAttachment> callback,
                                                            AnnotationEntry annotation,
                                                            final Object unused) throws IOException {
        contentWriter.write(data, tempFile);

        attachment.setFile(tempFile);

        if (callback != null) {
            callback.onResult(attachment);
        }

        AnnotationRepository
                .saveAttachment(annotation, attachment);

        tempFile.delete();

        return attachment;
    }

    /**
     * observeOn(mainThread()) puts this on the main thread, where onDataChanged refreshes the list
     * and the PDF view.
     */
    private static void notifySuccess(final AttachmentCallback callback,
                                      final AnnotationAttachment data) {
        callback.onDataChanged();
    }

    /**
     * Passes the entry and its attachment on so the failure handler can remove exactly that
     * attachment.
     */
    private static void notifyFailure(final AttachmentCallback callback,
                                      final AnnotationEntry entry,
                                      final AnnotationAttachment attachment,
                                      final Throwable error) {
        callback.onAttachmentFailed(entry, attachment, error);
    }

    /**
     * The first call creates the hub; every later call returns the same instance.
     */
    public static AnnotationObserver getObserverHub() {
        if (observerHub == null) {
            observerHub = new AnnotationObserverList();
        }
        return observerHub;
    }

    /**
     * True only for content and file schemes. A Uri without a scheme returns false, and so does a
     * file Uri into this app's private data folder.
     */
    public static boolean isLocalUri(final Uri uri) {
        final String scheme = uri.getScheme();
        // && binds tighter than ||, so a content URI is accepted without the private-folder check.
        // Only file URIs go through isPrivateFile.
        return ContentResolver.SCHEME_CONTENT.equals(scheme) ||
                       ContentResolver.SCHEME_FILE.equals(scheme) && !isPrivateFile(uri);
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. The separator is
     * appended so that a data directory "/a/app" does not match a sibling "/a/app2/f". If
     * resolution fails, the file is treated as private, so the URI is rejected.
     */
    private static boolean isPrivateFile(final Uri uri) {
        try {
            return new File(uri.getPath()).getCanonicalPath()
                    .startsWith(App.getContext().getDataDir().getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * The three footer layouts reuse the same view ids for title, done and cancel buttons.
     * initViews calls this each time it runs, so the listeners are attached again on the cached
     * footer view.
     */
    private void setupSoundFooter() {
        final TextView title = soundFooter.findViewById(R.id.stat_bar_keyboard);
        title.setText(R.string.attach_sound_note);

        soundFooter.findViewById(R.id.callOrConnectButton).setOnClickListener(v -> onSoundDoneClick(v));
        soundFooter.findViewById(R.id.cancelButton).setOnClickListener(v -> onSoundCancelClick(v));

        recordButton = soundFooter.findViewById(R.id.recordButton);
        chronometer = soundFooter.findViewById(R.id.chronometer2);
        recordStatusView = soundFooter.findViewById(R.id.record_status);

        // The button's selected state mirrors whether a recording is running: startRecording sets
        // it and stopRecorder clears it.
        recordButton.setOnClickListener(v -> onRecordToggleClick(v));
    }

    private void startShareIntent(final Intent intent) {
        Context context = getActivity();

        // Shows a chooser titled with the open_with string instead of going straight to a default
        // app.
        IntentLauncher.startChooser(context, intent, context.getResources().getString(R.string.open_with));
    }

    /**
     * Image attachments get no note callback, so unlike PDFs they carry no file name.
     */
    private void attachImageUri(final Uri uri,
                                final AnnotationEntry annotation) {
        attachFile(ContentType.Image, uri,
                                (value, tempFile) -> copyUriToFile(value, tempFile), annotation,
                                attachmentCallback, null);
    }

    /**
     * Like attachImageUri, but with the size check of copyPdfUriToFile and the file name stored as
     * the note.
     */
    private void attachPdf(final Uri uri, final AnnotationEntry annotation) {
        attachFile(ContentType.PDF, uri,
                                (value, tempFile) -> copyPdfUriToFile(value, tempFile), annotation,
                                attachmentCallback, attachment -> setAttachmentNote(uri, attachment));
    }

    private void setupTextFooter() {
        textInput = textFooter.findViewById(R.id.stat_bar_qs_panel);

        final TextView title = textFooter.findViewById(R.id.stat_bar_keyboard);
        title.setText(R.string.attach_text_note);

        textFooter.findViewById(R.id.callOrConnectButton).setOnClickListener(v -> onTextDoneClick(v));
        textFooter.findViewById(R.id.cancelButton).setOnClickListener(v -> onTextCancelClick(v));
    }

    /**
     * The attachment is created and shown on the calling thread; only the file copy and repository
     * save run on the IO scheduler. Only Image and PDF are accepted; any other type throws
     * IllegalArgumentException on the calling thread, after the attachment has been created and
     * shown.
     */
    private <T> void attachFile(final ContentType contentType,
                                final T data,
                                final ContentWriter<T> contentWriter,
                                final AnnotationEntry annotation,
                                final AttachmentCallback callback,
                                final ResultCallback<AnnotationAttachment> setAttachmentNote) {
        final AnnotationAttachment attachment = AnnotationRepository
                                                                .createAttachment(annotation, contentType,
                                                                                     null, null, false);

        callback.onAnnotationAdded(annotation);

        final File externalFilesDir = getActivity().getExternalFilesDir(null);

        final MimeType mimeType;
        switch (contentType) {
            case Image:
                mimeType = MimeType.JPEG;
                break;

            case PDF:
                mimeType = MimeType.PDF;
                break;

            default:
                throw new IllegalArgumentException("Unsupported attachment content type.");
        }

        // Each attachment gets its own temp file, so copies running at once don't share one.
        final File tempFile = new File(externalFilesDir,
                                       "tmp." + UUID.randomUUID() + "." + mimeType.getExtension());
        // subscribeOn(io()) moves writeAttachment off the main thread. observeOn(mainThread())
        // brings both success and failure back to it, where the UI can be touched.
        final Disposable sub =
                Single.just(data)
                                  .map(o -> writeAttachment(contentWriter, data, tempFile, attachment, setAttachmentNote,
                                                          annotation, o))
                                  .subscribeOn(Schedulers.io())
                                  .observeOn(AndroidSchedulers.mainThread())
                                  .subscribe(a -> notifySuccess(callback, a),
                                     e -> notifyFailure(callback, annotation, attachment, e));

        // Kept so that release can dispose it. Once disposed, neither callback runs.
        disposables.add(sub);
    }

    /**
     * The camera file is both the data and the source passed to copyAndDelete, so it is copied
     * into the temp file and then deleted.
     */
    private void attachImageFile(final File file,
                                 final AnnotationEntry annotation) {
        attachFile(ContentType.Image, file,
                                (value, tempFile) -> copyAndDelete(file, value, tempFile), annotation,
                                attachmentCallback, null);
    }

    /**
     * Unlike image and PDF attachments, this one is stored synchronously on the calling thread.
     * commitSoundRecording deletes sourceFile right after this returns, so addAttachment has to be
     * done with the file by then.
     */
    private AnnotationAttachment createSoundAttachment(final File sourceFile) {
        final AnnotationAttachment attachment =
                AnnotationRepository
                        .addAttachment(currentAnnotation, ContentType.Sound, null, sourceFile);

        notifyAnnotationChanged(currentAnnotation);
        return attachment;
    }

    /**
     * A text note is stored as the content's note with no file. Observers hear of the change only
     * in reader mode.
     */
    private AnnotationAttachment createTextAttachment(final String note) {
        final AnnotationAttachment attachment =
                AnnotationRepository.addAttachment(currentAnnotation, ContentType.Text, note, null);

        notifyAnnotationChanged(currentAnnotation);

        return attachment;
    }

    /**
     * The URL text is stored as the note exactly as trimmed by commitUrl; nothing here checks its
     * form.
     */
    private AnnotationAttachment createUrlAttachment(final String note) {
        final AnnotationAttachment attachment =
                AnnotationRepository.addAttachment(currentAnnotation, ContentType.URL, note, null);

        notifyAnnotationChanged(currentAnnotation);

        return attachment;
    }

    /**
     * Does nothing on the list screen, where there is no PDFFragment.
     */
    public void refreshPdfView() {
        if (pdfFragment != null) {
            pdfFragment.getPdfView().invalidate();
        }
    }

    public boolean isPanelVisible() {
        return panelVisible;
    }

    /**
     * Stored pages are zero-based and shown one-based. For example, start and end page 4 give the
     * single-page text "5", while pages 4 to 6 give the range text with 5 and 7. The date pattern
     * comes from resources but is formatted with Locale.US. The subtitle hides the annotated text
     * when the start page is not accessible for this version.
     */
    private void bindHeader(final View view) {
        final ImageView icon = view.findViewById(R.id.rowIcon);
        final TextView title = view.findViewById(R.id.rowTitle);
        final TextView subtitle = view.findViewById(R.id.rowSubTitle);

        final Resources resources = view.getResources();
        final AnnotationIconMapper mapper = new AnnotationIconMapper(resources);

        final AnnotationEntry annotation = adapter.getAnnotation();
        final Date updateDate = annotation.getAnnotation().getUpdateTime();

        String updateDateStr = new SimpleDateFormat(
                                                           resources.getString(R.string.annotation_time_full),
                                                           Locale.US)
                                       .format(updateDate);
        final int startPage = annotation.getPlace().getStartPage() + 1;
        int endPage = annotation.getPlace().getEndPage() + 1;
        String titleText = null;
        if (startPage == endPage) {
            titleText = resources.getString(R.string.annotation_title_single, updateDateStr,
                                         Integer.valueOf(startPage));
        } else {
            titleText = resources.getString(R.string.annotation_title_multi, updateDateStr,
                                         Integer.valueOf(startPage), Integer.valueOf(endPage));
        }
        title.setText(titleText);

        if (!DocumentUtils
                     .isPageAccessible(this.versionId, annotation.getPlace().getStartPage())) {
            subtitle.setText(R.string.no_text_available);
        } else {
            subtitle.setText(annotation.getPlace().getAnnotatedText());
        }
        icon.setImageResource(mapper.getIconResource(annotation));
    }

    /**
     * The action mode is only started when the panel was not reopened and the PdfView allows
     * selection, so restoring an open panel does not also raise the action bar.
     */
    protected void selectAnnotation(AnnotationEntry annotation) {
        pdfFragment.getPdfView().setCurrentAnnotation(annotation);
        pdfFragment.getPdfView().refreshCurrentAnnotation();
        if (!annotationPanelOpened && pdfFragment.getPdfView().isSelectionEnabled()) {
            showActionMode(annotation);
        }
    }

    /**
     * Compares by reference, so only the exact entry held in newAnnotation counts as being edited.
     */
    public boolean isEditingAnnotation(AnnotationEntry annotation) {
        return newAnnotation == annotation;
    }

    public void setNewAnnotation(AnnotationEntry newAnnotation) {
        this.newAnnotation = newAnnotation;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    /**
     * Runs in two phases. In reader mode the entry with the restored uuid gets its saved selection
     * state back and is selected. Then, if the panel was open, the panel is rebuilt and
     * attachments picked during recreation are applied.
     */
    public void restoreSelection() {
        if (hasPdfFragment()) {
            AnnotationEntry selected = null;
            for (AnnotationEntry entry : annotations) {
                // With no saved uuid nothing matches, and no entry is reselected.
                if (entry.getAnnotation().getUuid().equals(annotationUuid)) {
                    selected = entry;
                    break;
                }
            }

            if (selected != null) {
                selected.setSelectionState(selectionType);
                selectAnnotation(selected);
            }
        }

        if (annotationPanelOpened && findSelected() != null) {
            initPanel();

            boolean hasAttachmentChanged = false;
            if (pendingImageUri != null) {
                attachImageUri(pendingImageUri, findSelected());
                pendingImageUri = null;
                hasAttachmentChanged = true;
            }

            if (pendingFileUri != null) {
                attachPdf(pendingFileUri, findSelected());
                pendingFileUri = null;
                hasAttachmentChanged = true;
            }

            // Both conditions are needed: cameraImageUri shows that a capture was started, and the
            // flag shows that its result arrived while no annotation was selected.
            if (cameraImageUri != null && pendingCameraCapture) {
                attachImageFile(new File(cameraFilePath), findSelected());
                cameraImageUri = null;
                pendingCameraCapture = false;
                hasAttachmentChanged = true;
            }

            // Clearing the uuid ends the pending phase, so from now on handleActivityResult
            // attaches picked files at once.
            annotationUuid = null;

            // Uses a jump rather than a smooth scroll, since the list has just been rebuilt.
            if (hasAttachmentChanged) {
                scrollToFooter(false);
            }
        }
    }

    public void setCurrentAnnotation(AnnotationEntry currentAnnotation) {
        this.currentAnnotation = currentAnnotation;
    }

    /** Opens the panel for one annotation of the annotations list (no page shown). */
    public void showAnnotation(AnnotationEntry entry) {
        currentAnnotation = entry;
        initPanel();
    }

    private void onSoundDoneClick(final View view) {
        commitSoundRecording();
    }

    /**
     * startAnnotationEdit and finishAnnotationEdit bracket the change on the PdfView. A new entry
     * is selected with WITH_CARRIAGES, added to the list, no longer treated as new, and inserted.
     * An existing entry is updated and observers are told.
     */
    public void updateAnnotationStyle(final AnnotationEntry annotation,
                                      AnnotationType type,
                                      AnnotationColor color) {
        final PdfView pdf = pdfFragment.getPdfView();

        Annotation annot = annotation.getAnnotation();

        pdf.startAnnotationEdit();

        annot.setType(type);
        annot.setColor(color);

        if (isEditingAnnotation(annotation)) {
            annotation.setSelectionState(SelectionState.WITH_CARRIAGES);
            // From here on the entry lives in annotations, so findSelected and isDuplicate see it.
            getAnnotations().add(annotation);
            setNewAnnotation(null);

            actionModeCallback.invalidateActionMode();

            AnnotationRepository.insert(annotation);
            pdf.refreshCurrentAnnotation();
        } else {
            AnnotationRepository.update(annotation);
            notifyAnnotationChanged(annotation);
        }

        pdf.invalidate();
        pdf.finishAnnotationEdit();
    }

    /**
     * Stops the recorder and closes the footer without creating an attachment. recordFile is not
     * cleared or deleted here.
     */
    private void onSoundCancelClick(final View view) {
        stopRecorder();
        hideSoundFooter();
    }

    /**
     * A tap while recording commits the sound and closes the footer; a tap while idle starts a new
     * recording.
     */
    private void onRecordToggleClick(final View view) {
        if (view.isSelected()) {
            commitSoundRecording();
        } else {
            startRecording();
        }
    }

    private void onTextDoneClick(final View view) {
        commitTextNote();
    }

    private void onTextCancelClick(final View view) {
        hideTextFooter();
    }

    private void onUrlDoneClick(final View view) {
        commitUrl();
    }

    private void onUrlCancelClick(final View view) {
        hideUrlFooter();
    }

    /**
     * show methods refuse while any footer is open, and committing closes it. So any text, URL or
     * recording in progress is saved first, and the text footer can then open.
     */
    private void onTextMenuClick(View v) {
        // commit text footers if it opened
        commitTextNote();
        commitSoundRecording();
        commitUrl();

        showTextFooter();
    }

    /**
     * requireNonNull fails at once if the activity has no action bar. The fragment is offset by
     * the action bar height so the page is not hidden under it, and the shared callback is bound
     * to this annotation before the mode starts.
     */
    private void showActionMode(final AnnotationEntry annotation) {
        final Activity activity = pdfFragment.requireActivity();
        final ActionBar actionBar = activity.getActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.show();
        pdfFragment.setActionBarOffset(KeyboardUtils.getActionBarHeight(activity));
        actionModeCallback.setAnnotation(annotation);
        actionMode = activity.startActionMode(actionModeCallback);
    }

    private void onImageClick(View v) {
        // Without the permission, only a request is made. The user has to tap again once it is
        // granted.
        // From Android 13 the storage permission cannot be granted, and the picker needs none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(App.getContext(),
                                                              Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // commit text footers if it opened
            commitTextNote();
            commitSoundRecording();
            commitUrl();

            // ACTION_PICK on the external images collection. The chosen image returns to
            // handleActivityResult under REQUEST_IMAGE.
            startForFragment(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                             REQUEST_IMAGE);
        } else {
            PermissionHelper.requestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    private void onPdfClick(View v) {
        // From Android 13 the storage permission cannot be granted, and the picker needs none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(App.getContext(),
                                                              Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // commit text footers if it opened
            commitTextNote();
            commitSoundRecording();
            commitUrl();

            // GET_CONTENT filtered to PDF. The chosen file returns under REQUEST_PDF.
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("application/pdf");

            // The picker intent is checked and started; if nothing can
            // handle it the tap does nothing.
            if (DocumentUtils
                        .canResolveIntent(getActivity(), intent)) {
                startForFragment(intent, REQUEST_PDF);
            }
        } else {
            PermissionHelper.requestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    private void onUrlClick(View v) {
        commitTextNote();
        commitSoundRecording();
        commitUrl();

        showUrlFooter();
    }

    /**
     * Without the record permission only a request is made; the footer opens on a later tap once
     * it is granted.
     */
    private void onRecordClick(View v) {
        if (ContextCompat.checkSelfPermission(
                                             App.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            commitTextNote();
            commitSoundRecording();
            commitUrl();
            showSoundFooter();
        } else {
            PermissionHelper.requestPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
        }
    }

    private void onDeleteConfirmClick(final View view) {
        deleteSelected();
    }

    /**
     * The UI is reset even when no recorder is running. If stop throws, the remaining resets are
     * skipped and only the trace is printed.
     */
    private void stopRecorder() {
        try {
            if (recorder != null) {
                recorder.stop();
                recorder = null;
            }

            recordButton.setSelected(false);
            chronometer.stop();
            chronometer.setVisibility(View.GONE);
            recordStatusView.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the sound footer is open. If startRecording failed or never ran,
     * recordFile is null and the footer closes without an attachment.
     */
    private void commitSoundRecording() {
        if (soundFooterShown) {
            stopRecorder();

            final File file = this.recordFile;
            if (file != null) {
                AnnotationAttachment attachment = createSoundAttachment(file);
                adapter.addAttachment(attachment);
                // The recording has been stored by createSoundAttachment, so the local copy is
                // deleted here.
                this.recordFile.delete();
                refreshPdfView();
            }
            this.recordFile = null;

            hideSoundFooter();
        }
    }

    private void showSoundFooter() {
        if (!textFooterShown && !soundFooterShown && !urlFooterShown) {
            // Added as a footer that cannot be selected, so taps on it are not list item clicks.
            listView.addFooterView(soundFooter, null, false);
            soundFooterShown = true;
        }
        // Scrolls even when another footer already blocked this one, so the open footer comes back
        // into view.
        scrollToFooter(true);
    }

    private void showTextFooter() {
        if (!urlFooterShown && !soundFooterShown && !textFooterShown) {
            listView.addFooterView(textFooter, null, false);
            textInput.setText("");
            // Posted so that focusing and showing the keyboard run after the current pass, once
            // the footer has been added to the list.
            new Handler().post(this::focusTextInput);
            textFooterShown = true;
        }
        scrollToFooter(true);
    }

    private void showUrlFooter() {
        if (!textFooterShown && !soundFooterShown && !urlFooterShown) {
            listView.addFooterView(urlFooter, null, false);
            // Cleared each time the footer opens, so an earlier uncommitted URL does not reappear.
            urlInput.setText(null);
            new Handler().post(this::focusUrlInput);
            urlFooterShown = true;
        }
        scrollToFooter(true);
    }

    private void hideSoundFooter() {
        if (soundFooterShown) {
            listView.removeFooterView(soundFooter);
            soundFooterShown = false;
        }
    }

    private void hideTextFooter() {
        if (textFooterShown) {
            // The keyboard is hidden through the activity and again through the sliding menu,
            // around removing the footer that held the input.
            KeyboardUtils.hideKeyboard(getActivity());
            listView.removeFooterView(textFooter);
            KeyboardUtils.hideKeyboard(getActivity(), slidingMenu);
            textFooterShown = false;
        }
    }

    private void commitTextNote() {
        if (textFooterShown) {
            // Whitespace is trimmed, so input of only spaces becomes "" and the footer closes
            // without an attachment.
            final String note = textInput.getText().toString().trim();

            if (!note.isEmpty()) {
                AnnotationAttachment attachment = createTextAttachment(note);
                adapter.addAttachment(attachment);
                refreshPdfView();
            }

            hideTextFooter();
        }
    }

    private void commitUrl() {
        if (urlFooterShown) {
            // Any non-empty trimmed text is stored as a URL attachment; its form is not checked.
            final String url = urlInput.getText().toString().trim();

            if (!url.isEmpty()) {
                AnnotationAttachment attachment = createUrlAttachment(url);
                adapter.addAttachment(attachment);
                refreshPdfView();
            }

            hideUrlFooter();
        }
    }

    private void focusTextInput() {
        textInput.requestFocus();
        KeyboardUtils.showKeyboard(getActivity());
    }

    private void setupUrlFooter() {
        urlInput = urlFooter.findViewById(R.id.stat_bar_qs_panel);

        final TextView title = urlFooter.findViewById(R.id.stat_bar_keyboard);
        title.setText(R.string.attach_url);

        urlFooter.findViewById(R.id.callOrConnectButton).setOnClickListener(v -> onUrlDoneClick(v));
        urlFooter.findViewById(R.id.cancelButton).setOnClickListener(v -> onUrlCancelClick(v));
    }

    private void focusUrlInput() {
        urlInput.requestFocus();
        KeyboardUtils.showKeyboard(getActivity());
    }

    /**
     * Deletion happens only through the positive button; the negative button has no action of its
     * own.
     */
    private void showDeleteDialog(final View view) {
        final AlertBuilder builder = new AlertBuilder(getActivity());

        builder.setTitle(R.string.annotation_delete_one);
        builder.setMessage(R.string.annotation_delete_one_question);

        builder.setPositiveButton(R.string.delete, R.drawable.ic_delete, this::onDeleteConfirmClick);

        builder.setNegativeButton(R.string.cancel, R.drawable.ic_clear, null);

        builder.create().show();
    }

    /**
     * The panel is closed first. In reader mode the entry is removed from the list and the
     * repository, the PdfView drops its cached annotations, and observers are told with the
     * current page. On the list screen the administration activity removes currentAnnotation from
     * its own list before it is deleted.
     */
    private void deleteSelected() {
        slidingMenu.showContent();
        if (hasPdfFragment()) {
            final AnnotationEntry annotation = findSelected();
            annotations.remove(annotation);
            AnnotationRepository.delete(annotation);

            final PdfView pdf = pdfFragment.getPdfView();
            pdf.resetAnnotations();
            pdf.invalidate();

            getObserverHub().notifyChanged(annotation, pdfFragment.getCurrentPage());
        } else {
            final FragmentActivity activity = getActivity();
            if (activity instanceof AdministrationBaseActivity) {
                ((AdministrationBaseActivity) activity).removeAnnotation(currentAnnotation);
            }
            AnnotationRepository.delete(currentAnnotation);
        }
    }

    private void hideUrlFooter() {
        if (urlFooterShown) {
            KeyboardUtils.hideKeyboard(getActivity());
            listView.removeFooterView(urlFooter);
            KeyboardUtils.hideKeyboard(getActivity(), slidingMenu);
            urlFooterShown = false;
        }
    }

    private void onChronometerTick(Chronometer chronometer) {
        // Recordings are capped at MAX_DURATION_MS. The first tick at or past one minute
        // commits the recording and closes the footer.
        if (SystemClock.elapsedRealtime() - chronometer.getBase() >= AudioRecorder.MAX_DURATION_MS) {
            commitSoundRecording();
        }
    }

    private void onShareClick(final View view) {
        final AnnotationEntry annotation = findSelected();
        // In reader mode findSelected may return the focused entry even after its selection state
        // has been reset.
        shareAnnotation(annotation);
    }

    /**
     * Uses currentAnnotation directly, unlike share, and exports it by uuid under the "annotation"
     * kind with a localized mail subject.
     */
    private void onExportClick(View v) {
        final String uuid = currentAnnotation.getUuid();
        final String subject = getActivity().getString(R.string.annotation_export_mail_subject);
        AnnotationExporter.export(getActivity(), "annotation", uuid, subject);
    }

    /**
     * Every recording goes to the same record.mp3 file in the external files directory. The
     * chronometer base is set to now so onChronometerTick can measure the elapsed time against the
     * duration cap. On IOException recordFile is set back to null, so a later commit creates no
     * attachment.
     */
    private void startRecording() {
        try {
            final File audioDir = getActivity().getExternalFilesDir(null);
            recordFile = new File(audioDir, "record.mp3");
            recorder = new AudioRecorder();
            recorder.start(recordFile);

            recordButton.setSelected(true);
            chronometer.setVisibility(View.VISIBLE);
            recordStatusView.setVisibility(View.GONE);
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.setOnChronometerTickListener(this::onChronometerTick);
            chronometer.start();
        } catch (IOException e) {
            e.printStackTrace();
            recordFile = null;
        }
    }

    /**
     * Each attachment file becomes a FileProvider content URI, which receiving apps can read with
     * the grant flag set in shareAnnotation. getUriForFile throws IllegalArgumentException for a
     * file outside the provider's configured paths.
     */
    private List<Uri> getContentUris(final List<AnnotationAttachment> attachments) {
        final List<Uri> uris = new ArrayList<>();
        for (AnnotationAttachment attachment : attachments) {
            final File file = attachment.getFile();
            uris.add(FileProvider.getUriForFile(getActivity(), "de.welralia.careum.file_provider", file));
        }
        return uris;
    }

    /**
     * Needs at least one word, since the first and last elements are read. Indices come from
     * indexOf on the current page's word list, so for words 3 to 7 the place gets startWord 3 and
     * endWord 7; a word not in the list gives -1. Start and end page are both the current page.
     */
    private AnnotationPlace buildPlace(final List<Word> selectedWords) {
        final AnnotationPlace place = new AnnotationPlace();
        final List<Word> words = pdfFragment.getPageInfo().getWords();
        final Word firstWord = selectedWords.get(0);
        final Word lastWord = selectedWords.get(selectedWords.size() - 1);
        place.setStartWord(words.indexOf(firstWord));
        place.setEndWord(words.indexOf(lastWord));
        place.setStartPage(pdfFragment.getCurrentPage());
        place.setEndPage(pdfFragment.getCurrentPage());
        place.setVersionId(pdfFragment.getVersionId());
        place.setAnnotatedText(WordTextJoiner.join(selectedWords));
        return place;
    }

    /**
     * Returns the entry that was selected, or null if there was none. When there was one, any
     * running action mode is also finished and the field cleared.
     */
    protected AnnotationEntry deselectCurrent() {
        final AnnotationEntry selectedAnnotation = findSelected();
        if (selectedAnnotation != null) {
            selectedAnnotation.setSelectionState(SelectionState.NONE);
            refreshPdfView();
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            return selectedAnnotation;
        }
        return null;
    }

    /**
     * Results other than RESULT_OK, such as a cancelled picker, are ignored. Image and PDF results
     * are attached at once when no restoration is pending, and kept for restoreSelection
     * otherwise. Camera results are attached to the selected annotation, or flagged as pending
     * when none is selected.
     */
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_IMAGE:
                if (data.getData() != null) {
                    if (annotationUuid == null) {
                        final Uri uri = data.getData();
                        Objects.requireNonNull(uri);
                        // A URI that is not local is rejected with a toast; in the pending branch
                        // below a non-local URI is dropped without a message.
                        if (isLocalUri(uri)) {
                            attachImageUri(uri, findSelected());
                        } else {
                            Toast.makeText(getActivity(), R.string.error_unsupported_image, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else if (isLocalUri(data.getData())) {
                        pendingImageUri = data.getData();
                    }
                }
                break;

            case REQUEST_CAMERA: {
                final AnnotationEntry annotation = findSelected();
                if (annotation != null) {
                    cameraImageUri.toString();
                    attachImageFile(new File(cameraFilePath), annotation);
                } else {
                    pendingCameraCapture = true;
                }
                break;
            }

            case REQUEST_PDF:
                if (data.getData() != null) {
                    if (annotationUuid == null) {
                        // Same rule as for images: content URIs and non-private file URIs only.
                        if (isLocalUri(data.getData())) {
                            attachPdf(data.getData(), findSelected());
                        } else {
                            Toast.makeText(getActivity(), R.string.error_unsupported_attachment, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else if (isLocalUri(data.getData())) {
                        pendingFileUri = data.getData();
                    }
                }
                break;
        }
    }

    /**
     * Results go to the fragment that started the request. On the list screen the
     * AnnotationsFragment is used instead, and requireNonNull fails at once if the host has none.
     */
    protected void startForFragment(Intent intent, int requestCode) {
        Fragment fragment = pdfFragment;
        if (fragment == null) {
            fragment = findAnnotationsFragment();
            Objects.requireNonNull(fragment);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The shared groupPickerListener receives the result; restoreState hands the same listener to
     * a picker that survives recreation.
     */
    public void showGroupPicker(List<String> groups, String selectedValue) {
        AnnotationGroupPickerFragment
                .show(groups, selectedValue, groupPickerListener,
                                                  getActivity().getSupportFragmentManager());
    }

    /**
     * A running load is cancelled, with interruption allowed, before a new one starts, so only the
     * newest task is referenced.
     */
    public void loadAnnotations() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new AnnotationLoadTask(this);
        loadTask.execute();
    }

    /**
     * Linear scan: the item goes before the first element it does not exceed, so it lands ahead of
     * equal elements. Inserting 5 into [2, 5, 9] gives position 1 and the list [2, 5(new), 5, 9].
     * Both the scan and the LinkedList add at an index take linear time.
     */
    public void insertSorted(AnnotationRank item) {
        int position = 0;
        for (AnnotationRank rank : sortedItems) {
            if (item.compareTo(rank) <= 0) {
                break;
            } else {
                position++;
            }
        }
        sortedItems.add(position, item);
    }

    /**
     * Each item goes through insertSorted, so the result is ordered no matter what order the input
     * has.
     */
    public void addAllSorted(List<AnnotationRank> items) {
        for (AnnotationRank item : items) {
            insertSorted(item);
        }
    }

    /**
     * Only start and end word indices are compared; pages are not. Bookmarks never count, so a
     * text annotation may share a bookmark's range. For example, an existing highlight over words
     * 10 to 20 makes 10 to 20 a duplicate, but 10 to 21 is not one.
     */
    public boolean isDuplicate(final AnnotationEntry annotation, boolean showToast) {
        for (AnnotationEntry otherAnnotation : annotations) {
            final AnnotationPlace otherPlace = otherAnnotation.getPlace();
            final int otherStartWord = otherPlace.getStartWord();
            final int otherEndWord = otherPlace.getEndWord();

            final int startWord = annotation.getPlace().getStartWord();
            final int endWord = annotation.getPlace().getEndWord();

            if (otherStartWord == startWord && otherEndWord == endWord) {
                if (otherAnnotation.getAnnotation()
                            .getType() != AnnotationType.AnnotTypeBookmark) {
                    if (showToast) {
                        Toast.makeText(activity, R.string.annotation_already_exsists, Toast.LENGTH_LONG)
                                .show();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public void clearActionMode() {
        // Cleared first so that deselectCurrent and clearNewSelection below do not call finish on
        // a mode that is already ending.
        actionMode = null;
        if (clearOneSelection()) {
            getPdfFragment().getPdfView().invalidate();
            getPdfFragment().getPdfView().resetAnnotations();
        }
    }

    public boolean clearSelections() {
        pdfFragment.getPdfView().clearTextSelection();

        // The non-short-circuit | makes both clear steps run. With || a pending new selection
        // would survive whenever an existing selection had been deselected. clearOneSelection uses
        // || on purpose and stops after the first.
        boolean hasSelection = deselectCurrent() != null | clearNewSelection();

        if (hasSelection) {
            pdfFragment.getPdfView().invalidate();
        }
        return hasSelection;
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public PanelHost getHost() {
        return host;
    }

    /**
     * Each entry takes over the annotated text of its place. A bookmark opens the bookmark view
     * and records its uuid; with several bookmarks the last one wins. The view is activated when
     * the first attachment has a non-empty note. The navigation bar is refreshed only while the
     * fragment is visible, and restoreSelection runs last.
     */
    public void showPanel() {
        pdfFragment.getBookmarkView().setVisibility(View.VISIBLE);
        panelVisible = true;
        for (AnnotationEntry annotation : annotations) {
            Annotation annot = annotation.getAnnotation();
            final String annotatedText = annotation.getPlace().getAnnotatedText();
            annotation.setAnnotatedText(annotatedText);
            if (annot.getType() == AnnotationType.AnnotTypeBookmark) {
                pdfFragment.getBookmarkView()
                        .setState(BookmarkView.State.OPENED, false);
                bookmarkUuid = annot.getUuid();

                if (annotation.getAttachments() != null && !annotation.getAttachments()
                                                                    .isEmpty()) {
                    final AnnotationAttachment attachment = annotation.getAttachments()
                                                                    .get(0);
                    final String note = attachment.getContent().getNote();
                    pdfFragment.getBookmarkView().setActivated(note != null && !note.isEmpty());
                }
            }
        }
        if (pdfFragment.isVisible()) {
            pdfFragment.getPdfView().invalidate();
            pdfFragment.getNavigationBar().setItems(getSortedItems());
            pdfFragment.getNavigationBar().refresh();
        }
        restoreSelection();
    }

    public List<AnnotationEntry> getAnnotations() {
        return annotations;
    }

    /**
     * Does nothing before initViews has created the list and adapter. Afterwards it saves adapter
     * edits and commits any open footer, so input is kept when the menu closes or the screen
     * resumes.
     */
    protected void refreshAdapter() {
        if (listView != null && adapter != null) {
            adapter.commitChanges();
            commitTextNote();
            commitSoundRecording();
            commitUrl();
        }
    }

    public AnnotationsFragment findAnnotationsFragment() {
        if (getHost() == null) {
            return null;
        }

        // Casts the host to Activity, so a host that is not an Activity makes this throw
        // ClassCastException.
        Activity rootActivity = (Activity) getHost();
        if (rootActivity instanceof AdministrationBaseActivity) {
            return ((AdministrationBaseActivity) rootActivity).getAnnotationsFragment();
        }

        return null;
    }

    /**
     * Clears the current selection, cancels a running load and disposes the copy subscriptions.
     * Disposed subscriptions deliver no callbacks, and later ones added to the same composite are
     * disposed at once.
     */
    public void release() {
        clearOneSelection();

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        disposables.dispose();
    }

    /**
     * Reader mode takes the sliding menu and panel view from the ReaderActivity (the cast throws
     * for any other activity); the list screen takes them from the host. The menu is opened and
     * gets its close listener before the views are bound.
     */
    private void initPanel() {
        if (hasPdfFragment()) {
            final ReaderActivity activity = (ReaderActivity) getActivity();
            slidingMenu = activity.getSlidingMenu();
            slidingMenu.showMenu();
            slidingMenu.setOnClosedListener(onMenuClosedListener);
            this.panelView = activity.getPanelView();
        } else {
            slidingMenu = host.getSlidingMenu();
            slidingMenu.showMenu();
            slidingMenu.setOnClosedListener(onMenuClosedListener);
            this.panelView = host.getPanelView();
        }
        initViews();
    }

    /**
     * || stops after the first step that clears something, so at most one kind of selection is
     * cleared per call.
     */
    public boolean clearOneSelection() {
        return deselectCurrent() != null || clearNewSelection();
    }

    public void clearAnnotations() {
        if (pdfFragment != null) {
            annotations.clear();
            pdfFragment.getPdfView().invalidate();
        }
    }

    public String getBookmarkUuid() {
        return bookmarkUuid;
    }

    public void setBookmarkUuid(String bookmarkUuid) {
        this.bookmarkUuid = bookmarkUuid;
    }

    public AnnotationEntry getPendingAnnotation() {
        return pendingAnnotation;
    }

    public void setPendingAnnotation(AnnotationEntry pendingAnnotation) {
        this.pendingAnnotation = pendingAnnotation;
    }

    public List<AnnotationRank> getSortedItems() {
        return sortedItems;
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * A null bundle means a fresh start and leaves all state unchanged.
     */
    public void restoreState(Bundle savedState) {
        if (savedState == null) {
            return;
        }

        annotationUuid = savedState.getString(EXTRA_ANNOTATION_UUID);
        int type = savedState.getInt(EXTRA_SELECTION_TYPE, 0);
        // Relies on the ordinal written by saveState; a missing value gives values()[0], and an
        // ordinal with no matching constant throws.
        selectionType = SelectionState.values()[type];
        annotationPanelOpened = savedState.getBoolean(EXTRA_ANNOTATION_PANEL_OPENED, false);
        cameraImageUri = savedState.getParcelable(EXTRA_CAMERA_IMAGE_URI);

        // Gives a group picker that survived recreation the current listener again.
        AnnotationGroupPickerFragment
                .restoreListener(groupPickerListener,
                                                     getActivity().getSupportFragmentManager());
    }

    protected boolean hasPdfFragment() {
        return pdfFragment != null;
    }

    public PDFFragment getPdfFragment() {
        return pdfFragment;
    }

    /**
     * The panel-open flag reflects whether the sliding menu is showing; before initPanel the menu
     * is null, so false is saved. Reader mode saves currentAnnotation's uuid and state. The list
     * screen saves the selected entry while the panel is visible. With only an unsaved new
     * annotation the flag is forced to false, so the panel is not reopened on restore.
     */
    public void saveState(final Bundle outState) {
        outState.putBoolean(EXTRA_ANNOTATION_PANEL_OPENED,
                            slidingMenu != null && slidingMenu.isMenuShowing());

        if (hasPdfFragment()) {
            if (currentAnnotation != null) {
                outState.putString(EXTRA_ANNOTATION_UUID,
                                   currentAnnotation.getAnnotation().getUuid());
                outState.putInt(EXTRA_SELECTION_TYPE,
                                                currentAnnotation.getSelectionState().ordinal());
            }

            if (cameraImageUri != null) {
                outState.putParcelable(EXTRA_CAMERA_IMAGE_URI, cameraImageUri);
            }
        } else if (isPanelVisible()) {
            final AnnotationEntry selectedAnnotation = findSelected();
            final AnnotationEntry newAnnotation = getNewAnnotation();

            if (selectedAnnotation != null) {
                outState.putString(EXTRA_ANNOTATION_UUID, selectedAnnotation.getAnnotation().getUuid());
                outState.putInt(EXTRA_SELECTION_TYPE, selectedAnnotation.getSelectionState().ordinal());

                if (cameraImageUri != null) {
                    outState.putParcelable(EXTRA_CAMERA_IMAGE_URI, cameraImageUri);
                }
            } else if (newAnnotation != null) {
                outState.putBoolean(EXTRA_ANNOTATION_PANEL_OPENED, false);

                if (cameraImageUri != null) {
                    outState.putParcelable(EXTRA_CAMERA_IMAGE_URI, cameraImageUri);
                }
            }
        }
    }

    /**
     * Reader mode forgets the focused annotation; the list screen reloads its annotations so edits
     * show up. Then open footers are committed and the restored and current annotations are
     * cleared.
     */
    protected void onMenuClosed() {
        if (hasPdfFragment()) {
            focusedUuid = null;
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof AdministrationBaseActivity) {
                AnnotationsFragment annotationsFragment =
                        ((AdministrationBaseActivity) activity)
                                .getAnnotationsFragment();
                annotationsFragment.reloadAnnotations();
            }
        }

        KeyboardUtils
                .hideKeyboard(slidingMenu.getContext(), slidingMenu);

        refreshAdapter();
        annotationUuid = null;
        currentAnnotation = null;
    }

    public void onResume() {
        refreshAdapter();
    }

    public String getAnnotationUuid() {
        return annotationUuid;
    }

    public void setActionModeEnabled(boolean enable) {
        if (actionModeCallback != null) {
            actionModeCallback.dismissSpinner(enable);
        }
    }

    /**
     * On the list screen currentAnnotation is the selection. In reader mode the first entry that
     * is selected or matches focusedUuid wins, and null means neither holds.
     */
    public AnnotationEntry findSelected() {
        if (!hasPdfFragment()) {
            return this.currentAnnotation;
        }

        for (AnnotationEntry annotation : annotations) {
            if (annotation.isSelected() || annotation.getAnnotation()
                                                  .getUuid()
                                                  .equals(focusedUuid)) {
                return annotation;
            }
        }
        return null;
    }

    public AnnotationEntry getNewAnnotation() {
        return newAnnotation;
    }

    /**
     * The text part holds the heading, title, optional edition, pages, annotated text, and each
     * text and URL note with its time. Stored annotations take their pages from the repository;
     * unsaved ones use their place plus one. File attachments become streams.
     */
    public void shareAnnotation(final AnnotationEntry annotation) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);

        final List<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/plain");

        final Version version = App.getDocumentStore().getVersion(versionId);
        final Document document = App.getDocumentStore().getDocument(version.getDocumentId());

        final StringBuilder builder = new StringBuilder();
        builder.append(getActivity().getString(R.string.annotation_share_heading));
        builder.append('\n');
        builder.append(document.getTitle());
        if (!TextUtils.isEmpty(version.getEdition())) {
            builder.append(", ");
            builder.append(version.getEdition());
        }
        builder.append(", ");

        final int startPage;
        final int endPage;
        if (annotation.getAnnotation().getUuid() != null) {
            startPage = AnnotationRepository.getStartPage(annotation.getAnnotation().getUuid());
            endPage = AnnotationRepository.getEndPage(annotation.getAnnotation().getUuid());
        } else {
            startPage = annotation.getPlace().getStartPage() + 1;
            endPage = annotation.getPlace().getEndPage() + 1;
        }
        builder.append(startPage == endPage
                               ? activity.getString(R.string.annotation_share_page, Integer.valueOf(startPage))
                               : activity.getString(R.string.annotation_share_pages, Integer.valueOf(startPage), Integer.valueOf(endPage)));
        builder.append(':');
        builder.append("\n\n");
        builder.append(annotation.getPlace().getAnnotatedText());
        builder.append('\n');

        for (AnnotationAttachment attachment : annotation.getAttachmentsOfType(ContentType.Text)) {
            builder.append('\n');
            final Date updateTime = attachment.getContent().getUpdateTime();
            builder.append(DateFormat.getDateTimeInstance().format(updateTime));
            builder.append('\n');
            builder.append(attachment.getContent().getNote());
            builder.append('\n');
        }

        for (AnnotationAttachment attachment : annotation.getAttachmentsOfType(ContentType.URL)) {
            builder.append('\n');
            final Date updateTime = attachment.getContent().getUpdateTime();
            builder.append(DateFormat.getDateTimeInstance().format(updateTime));
            builder.append('\n');
            builder.append(attachment.getContent().getNote());
            builder.append('\n');
        }

        intent.putExtra(Intent.EXTRA_TEXT, builder.toString());

        final ArrayList<Uri> streams = new ArrayList<>();

        final List<Uri> imageUris = getContentUris(annotation.getAttachmentsOfType(ContentType.Image));
        if (!imageUris.isEmpty()) {
            mimeTypes.add("image/*");
            streams.addAll(imageUris);
        }

        final List<Uri> soundUris = getContentUris(annotation.getAttachmentsOfType(ContentType.Sound));
        if (!soundUris.isEmpty()) {
            mimeTypes.add("audio/*");
            streams.addAll(soundUris);
        }

        final List<Uri> pdfUris = getContentUris(annotation.getAttachmentsOfType(ContentType.PDF));
        if (!pdfUris.isEmpty()) {
            mimeTypes.add("application/pdf");
            streams.addAll(pdfUris);
        }

        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        intent.setType(mimeTypes.size() == 1 ? mimeTypes.get(0) : "*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        // setFlags replaces the flags, leaving only the read grant that lets the receiving app
        // open the stream URIs.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startShareIntent(intent);
    }

    /**
     * currentAnnotation is taken from findSelected again, which in reader mode follows the current
     * selection. A new adapter is made on every call, but the header and footer views are inflated
     * once and reused. Add and delete buttons follow the annotation's editable flag; export and
     * share stay enabled.
     */
    protected void initViews() {
        currentAnnotation = findSelected();

        final View footerText = panelView.findViewById(R.id.annotation_panel_add_text);
        final View footerImage = panelView.findViewById(R.id.annotation_panel_add_img);
        final View footerCamera = panelView.findViewById(R.id.annotation_panel_add_camera);
        final View footerRecord = panelView.findViewById(R.id.annotation_panel_add_record);
        final View footerPdf = panelView.findViewById(R.id.annotation_panel_add_pdf);
        final View footerUrl = panelView.findViewById(R.id.annotation_panel_add_url);
        final View footerDelete = panelView.findViewById(R.id.annotation_panel_delete);
        final View footerExport = panelView.findViewById(R.id.annotation_panel_export);
        final View footerShare = panelView.findViewById(R.id.annotation_panel_share);

        footerText.setOnClickListener(textClick);
        footerImage.setOnClickListener(imageClick);
        footerCamera.setOnClickListener(cameraClick);
        footerRecord.setOnClickListener(recordClick);
        footerPdf.setOnClickListener(pdfClick);
        footerUrl.setOnClickListener(urlClick);
        footerDelete.setOnClickListener(deleteClick);
        footerExport.setOnClickListener(exportClick);
        footerShare.setOnClickListener(shareClick);

        listView = panelView.findViewById(R.id.listView);

        adapter = new AnnotationListAdapter(listView.getContext(), this);

        adapter.setAnnotation(currentAnnotation);

        // A reused panel may already hold a header in its list view; then the first child is taken
        // instead of adding a second header.
        if (headerView == null) {
            if (listView.getHeaderViewsCount() == 0) {
                headerView = LayoutInflater.from(activity)
                                     .inflate(R.layout.list_item_annotation_single, listView, false);
                listView.addHeaderView(headerView, null, false);
            } else {
                headerView = listView.getChildAt(0);
            }
        }

        bindHeader(headerView);

        if (textFooter == null) {
            textFooter = LayoutInflater.from(activity)
                                 .inflate(R.layout.input_text_item, listView, false);
        }

        setupTextFooter();

        if (soundFooter == null) {
            soundFooter = LayoutInflater.from(activity)
                                  .inflate(R.layout.sound_text_item, listView, false);
        }
        setupSoundFooter();

        if (urlFooter == null) {
            urlFooter = LayoutInflater.from(activity)
                                .inflate(R.layout.input_url_item, listView, false);
        }

        setupUrlFooter();

        listView.setAdapter(adapter);

        boolean editable = currentAnnotation.isEditable();

        footerText.setEnabled(editable);
        footerImage.setEnabled(editable);
        footerCamera.setEnabled(editable);
        footerRecord.setEnabled(editable);
        footerPdf.setEnabled(editable);
        footerUrl.setEnabled(editable);
        footerDelete.setEnabled(editable);
    }

    /**
     * Drops the unsaved entry and ends the action mode, then makes the PdfView rebuild its
     * annotations. Returns whether there was anything to drop.
     */
    private boolean clearNewSelection() {
        final boolean hadNewAnnotation = newAnnotation != null;
        if (hadNewAnnotation) {
            setNewAnnotation(null);

            if (this.actionMode != null) {
                this.actionMode.finish();
            }

            getPdfFragment().getPdfView().resetAnnotations();
        }

        return hadNewAnnotation;
    }

    /**
     * Position 0 is the header, items follow, and the footer comes after them. With 3 attachments
     * the footer is at 3 + 1 = 4.
     */
    private void scrollToFooter(boolean smoothScroll) {
        if (smoothScroll) {
            listView.smoothScrollToPosition(adapter.getCount() + 1);
        } else {
            listView.setSelection(adapter.getCount() + 1);
        }
    }

    /**
     * Only reader mode notifies, since the current page comes from the PDFFragment.
     */
    private void notifyAnnotationChanged(final AnnotationEntry annotation) {
        if (hasPdfFragment()) {
            getObserverHub().notifyChanged(annotation,
                                                         pdfFragment.getCurrentPage());
        }
    }

    /**
     * The first selection creates the new entry, ends any other action mode and starts one for it.
     * Later selections only replace its place and text, each time with a fresh Annotation stamped
     * with the current time. The action mode is then invalidated so its menu can be rebuilt.
     */
    @Override
    public void onWordsSelected(final List<Word> selectedWords) {
        deselectCurrent();

        if (getNewAnnotation() == null) {
            setNewAnnotation(new AnnotationEntry());
            if (this.actionMode != null) {
                this.actionMode.finish();
            }
            getNewAnnotation()
                    .setPlace(buildPlace(selectedWords));
            showActionMode(getNewAnnotation());
        }

        if (!selectedWords.isEmpty()) {
            final AnnotationPlace place = buildPlace(selectedWords);
            getNewAnnotation().setPlace(place);
            getNewAnnotation().setAnnotatedText(place.getAnnotatedText());

            final Annotation annotation = new Annotation();
            annotation.setUpdateTime(new Date());
            getNewAnnotation().setAnnotation(annotation);
        }
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    @Override
    public void onLinkClicked(final LinkInfo linkInfo) {
        clearSelections();
    }

    /**
     * The entry itself is skipped by uuid. If the new range overlaps another annotation, the
     * PdfView selection goes back to the previous range on this page (-1 for an end on another
     * page), a toast appears, and nothing is saved. Otherwise the text is rebuilt: read directly
     * when the whole range is on this page, or by replacing this page's part when the range spans
     * pages.
     */
    @Override
    public void onAnnotationResized(final AnnotationEntry entry) {
        final int currentPage = pdfFragment.getCurrentPage();
        final List<Word> words = pdfFragment.getPageInfo().getWords();
        final AnnotationPlace place = entry.getPreviousPlace();

        for (AnnotationEntry existingEntry : annotations) {
            if (!entry.getAnnotation().getUuid().equals(existingEntry.getAnnotation().getUuid())) {
                if (AnnotationRangeUtils.overlaps(entry.getPlace(), existingEntry.getPlace())) {
                    int startWord = -1;
                    int endWord = -1;

                    if (place.getStartPage() == currentPage) {
                        startWord = place.getStartWord();
                    }

                    if (place.getEndPage() == currentPage) {
                        endWord = place.getEndWord();
                    }

                    pdfFragment.getPdfView().setSelectionRange(startWord, endWord);

                    Toast.makeText(getActivity(), R.string.annotation_already_exsists,
                                   Toast.LENGTH_LONG)
                            .show();

                    return;
                }
            }
        }

        final AnnotationPlace entryPlace = entry.getPlace();
        String text = place.getAnnotatedText();
        if (entryPlace.getStartPage() == currentPage && entryPlace.getEndPage() == currentPage) {
            text = AnnotationRangeUtils.getText(entryPlace, pdfFragment.getPageInfo());
        } else if (entryPlace.getStartPage() < currentPage) {
            // Example: an annotation starting on an earlier page whose old end was word 5 here,
            // now word 8. The text is cut at the last occurrence of words 0 to 5 and words 0 to 8
            // are appended.
            final String oldPageText =
                    WordTextJoiner.join(words.subList(0, place.getEndWord() + 1));
            final String newPageText =
                    WordTextJoiner.join(words.subList(0, entryPlace.getEndWord() + 1));

            text = text.substring(0, text.lastIndexOf(oldPageText)) + newPageText;

        } else if (entryPlace.getEndPage() > currentPage) {
            // When the range goes on to a later page, this page's part from the old start word to
            // the page end is swapped for the part from the new start word.
            text = text.replace(WordTextJoiner.join(words.subList(place.getStartWord(), words.size())),
                                WordTextJoiner
                                        .join(words.subList(entryPlace.getStartWord(), words.size())));
        }

        entry.setAnnotatedText(text);
        entryPlace.setAnnotatedText(text);

        AnnotationRepository.updatePlace(entryPlace);

        getObserverHub().notifyChanged(entry, currentPage);
    }

    /**
     * In reader mode, tapping the entry that was already selected gives WITH_CARRIAGES, and
     * tapping another gives WITHOUT_CARRIAGES. initPanel binds the panel while the entry is still
     * selected. The clearSelections that follows resets its state, but focusedUuid keeps
     * findSelected returning it.
     */
    @Override
    public void onAnnotationClicked(final AnnotationEntry entry) {
        if (hasPdfFragment()) {
            focusedUuid = entry.getAnnotation().getUuid();
            clearNewSelection();
            final AnnotationEntry currentSelectedAnnotation = deselectCurrent();
            SelectionState state = SelectionState.WITH_CARRIAGES;
            if (entry != currentSelectedAnnotation) {
                state = SelectionState.WITHOUT_CARRIAGES;
            }
            entry.setSelectionState(state);
            refreshPdfView();
        } else {
            currentAnnotation = entry;
        }

        initPanel();

        if (hasPdfFragment()) {
            clearSelections();
        }
    }

    @Override
    public void onWordClicked(final Word selected) {
        deselectCurrent();
    }

    /**
     * The first tap on empty space only clears a selection; the close listener fires only when
     * there was nothing to clear.
     */
    @Override
    public void onEmptySpaceClicked() {
        final boolean cleared = clearSelections();
        if (closeListener != null && !cleared) {
            closeListener.onClosed();
        }
    }

    /**
     * The action mode starts only when a different annotation than the selected one is
     * long-pressed; in every case the entry gets WITH_CARRIAGES and the PdfView switches to
     * annotation selection.
     */
    @Override
    public void onAnnotationLongClicked(final AnnotationEntry selectedAnnotation) {
        clearNewSelection();
        AnnotationEntry prevEntry = findSelected();
        if (prevEntry == null || !prevEntry.equals(selectedAnnotation)) {
            deselectCurrent();
            showActionMode(selectedAnnotation);
        }
        selectedAnnotation.setSelectionState(SelectionState.WITH_CARRIAGES);
        pdfFragment.getPdfView().setState(PdfView.State.SELECT_ANNOTATION);
    }

    /**
     * Listeners are skipped when the annotation lies entirely on the current page. That test
     * depends only on the annotation, so either every listener is notified or none is: pages 3 to
     * 3 on page 3 reach none, pages 3 to 4 on page 3 reach all.
     */
    private static class AnnotationObserverList implements AnnotationObserver {
        private final List<ObserverListener> observerListeners = new ArrayList<>();

        @Override
        public void notifyChanged(final AnnotationEntry annotation, final int currentPage) {
            for (ObserverListener observerListener : observerListeners) {
                AnnotationPlace place = annotation.getPlace();
                if (place.getStartPage() == currentPage && place.getEndPage() == currentPage) {
                    continue;
                }
                observerListener.onAnnotationChanged(annotation, currentPage);
            }
        }

        @Override
        public void removeListener(final ObserverListener observerListener) {
            observerListeners.remove(observerListener);
        }

        @Override
        public void addListener(final ObserverListener observerListener) {
            observerListeners.add(observerListener);
        }
    }

    /**
     * Supplies the sliding menu and panel view on screens without a PDFFragment.
     */
    public interface PanelHost {
        SlidingMenu getSlidingMenu();
        View getPanelView();
    }

    public interface CloseListener {
        void onClosed();
    }

    /**
     * Lets onAttachmentFailed tell the size-limit failure apart with instanceof.
     */
    private static final class FileSizeException extends AttachmentException {}

    private static class AttachmentException extends Exception {
        public AttachmentException() {
        }
    }

    /**
     * Copies one source value, a Uri or a File, into the target temp file on the IO thread.
     */
    interface ContentWriter<T> {
        void write(T data, File target) throws IOException;
    }

    /**
     * onAnnotationAdded comes before the copy, and exactly one of onDataChanged or
     * onAttachmentFailed comes after it unless the subscription is disposed.
     */
    interface AttachmentCallback {
        void onDataChanged();

        void onAnnotationAdded(AnnotationEntry annotation);

        void onAttachmentFailed(AnnotationEntry annotation, AnnotationAttachment attachment, Throwable error);
    }
}

/*
 * Static helpers for document screens. They resolve a display file name from a Uri, append a
 * readable file size to a message, and check page access against the document store. The main
 * entry, bindDocumentDetails, builds localized labels for type, format and languages. It then
 * fills a fixed set of detail TextViews through KeyboardUtils.setText, choosing which fields get
 * values from the item kind, the numeric document type, cover and archive flags, and the version
 * count.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DocumentUtils {

    /**
     * True when some installed activity can handle the intent, so callers can check before
     * starting it.
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Turns language codes into display names in the given locale, joined by comma and space.
     * Example: ["de", "en"] with an English display locale gives "German, English". An empty array
     * gives an empty string.
     */
    private static String formatLanguageNames(Locale displayLocale, String[] languageCodes) {
        List<String> languageNames = new ArrayList<>(languageCodes.length);
        for (String code : languageCodes) {
            languageNames.add(new Locale(code).getDisplayLanguage(displayLocale));
        }
        return String.join(", ", languageNames);
    }

    /**
     * The content-column lookup is suppressed for lint because getColumnIndex can return -1 when
     * the cursor has no display-name column.
     */
    @SuppressLint("Range")
    public static String getFileName(Context context, Uri uri) {
        String fileName = null;
        // For content Uris, the provider's DISPLAY_NAME from the first row is used;
        // try-with-resources closes the cursor.
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst())
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        }
        // Fallback for non-content Uris, or when the provider gave no name: the last path segment.
        // Example: "/storage/docs/a.pdf" gives "a.pdf", and a path without a slash is returned
        // whole.
        if (fileName == null) {
            fileName = uri.getPath();
            int cut = fileName.lastIndexOf('/');
            if (cut != -1)
                fileName = fileName.substring(cut + 1);
        }
        return fileName;
    }

    /**
     * The size line is added only for a positive size, so 0 or a negative unknown size leaves the
     * bare message.
     */
    public static String getTextWithSize(Context context, @StringRes int resId, long fileSize) {
        String message = context.getString(resId);
        if (fileSize > 0)
            message += "\n" + formatFileSize(context, fileSize);
        return message;
    }

    /**
     * Formats other than EPUB and PDF get a null label.
     */
    private static String getFormatLabel(Resources res, Document.DocumentFormat format) {
        switch (format) {
            case EPUB: return res.getString(R.string.action_format_epub_2);
            case PDF: return res.getString(R.string.action_format_pdf_3);
            default: return null;
        }
    }

    /**
     * Only types 1 to 6 have labels; any other value gives null.
     */
    private static String getDocumentTypeLabel(Resources res, int type) {
        switch (type) {
            case 1: return res.getString(R.string.document_type_1);
            case 2: return res.getString(R.string.document_type_2);
            case 3: return res.getString(R.string.document_type_3);
            case 4: return res.getString(R.string.document_type_4);
            case 5: return res.getString(R.string.document_type_5);
            case 6: return res.getString(R.string.document_type_6);
            default: return null;
        }
    }

    /**
     * Uses the platform formatter, so units and digits follow the context's locale.
     */
    private static String formatFileSize(Context context, long fileSize) {
        return Formatter.formatFileSize(context, fileSize);
    }

    /**
     * Every TextView must be non-null, and so must document and version, since all branches read
     * from them. A field given null is cleared the way KeyboardUtils.setText handles null. Views
     * not reached by any branch keep their old text, which happens for document types outside 1 to
     * 6 or a type-4 document with a version count below 1.
     */
    public static void bindDocumentDetails(Context context, DocumentItem.ItemType viewType, Document document, Version version,
                                           TextView dataAuthors, TextView dataTitle, TextView dataSign, TextView dataEdition,
                                           TextView dataPublisher, TextView dataType, TextView dataForm, TextView dataPages,
                                           TextView dataSeries, TextView dataIsbn, TextView dataLanguage, TextView dataFormat) {

        Resources resources = context.getResources();
        // The display locale comes from a string resource, so language names follow the app's
        // translation rather than the device locale.
        String languages = formatLanguageNames(new Locale(context.getString(R.string.prefix_language_tag_3)), document.getLanguageCodes());
        String documentType = getDocumentTypeLabel(resources, document.getDocumentType());
        String documentFormat = getFormatLabel(resources, document.getFormat());

        switch (viewType) {
            case DOCUMENT:
                switch (document.getDocumentType()) {
                    // Type 1 shows series but no edition, form or page count.
                    case 1:
                        KeyboardUtils.setText(dataAuthors, document.getAuthors());
                        KeyboardUtils.setText(dataTitle, document.getTitle());
                        KeyboardUtils.setText(dataSign, document.getSign());
                        KeyboardUtils.setText(dataEdition, null);
                        KeyboardUtils.setText(dataPublisher, version.getPublisherName());
                        KeyboardUtils.setText(dataType, documentType);
                        KeyboardUtils.setText(dataForm, null);
                        KeyboardUtils.setText(dataPages, null);
                        KeyboardUtils.setText(dataSeries, document.getSeries());
                        KeyboardUtils.setText(dataIsbn, document.getIsbn());
                        KeyboardUtils.setText(dataLanguage, resources.getString(R.string.prefix_language_3, languages));
                        KeyboardUtils.setText(dataFormat, documentFormat);
                        break;
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                        // Single-cover or archive documents of these types get no edition or page
                        // count; other ones show the version's edition and page count. Series
                        // stays empty either way.
                        if (document.isSingleCover() || document.isArchive()) {
                            KeyboardUtils.setText(dataAuthors, document.getAuthors());
                            KeyboardUtils.setText(dataTitle, document.getTitle());
                            KeyboardUtils.setText(dataSign, document.getSign());
                            KeyboardUtils.setText(dataEdition, null);
                            KeyboardUtils.setText(dataPublisher, version.getPublisherName());
                            KeyboardUtils.setText(dataType, documentType);
                            KeyboardUtils.setText(dataForm, null);
                            KeyboardUtils.setText(dataPages, null);
                            KeyboardUtils.setText(dataSeries, null);
                            KeyboardUtils.setText(dataIsbn, document.getIsbn());
                            KeyboardUtils.setText(dataLanguage, resources.getString(R.string.prefix_language_3, languages));
                        }
                        else {
                            KeyboardUtils.setText(dataAuthors, document.getAuthors());
                            KeyboardUtils.setText(dataTitle, document.getTitle());
                            KeyboardUtils.setText(dataSign, document.getSign());
                            KeyboardUtils.setText(dataEdition, version.getEdition());
                            KeyboardUtils.setText(dataPublisher, version.getPublisherName());
                            KeyboardUtils.setText(dataType, documentType);
                            KeyboardUtils.setText(dataForm, null);
                            KeyboardUtils.setText(dataPages, resources.getString(R.string.format_document_pages_3, version.getPageCount()));
                            KeyboardUtils.setText(dataSeries, null);
                            KeyboardUtils.setText(dataIsbn, document.getIsbn());
                            KeyboardUtils.setText(dataLanguage, resources.getString(R.string.prefix_language_3, languages));
                        }
                        KeyboardUtils.setText(dataFormat, documentFormat);
                        break;
                    case 4:
                        // Type 4 with exactly one version shows that version's edition in the form
                        // field and its page count. With several versions these fields are
                        // cleared, because one version's values do not describe the whole
                        // document.
                        if (document.getVersionCount() == 1) {
                            KeyboardUtils.setText(dataAuthors, document.getAuthors());
                            KeyboardUtils.setText(dataTitle, document.getTitle());
                            KeyboardUtils.setText(dataSign, document.getSign());
                            KeyboardUtils.setText(dataEdition, null);
                            KeyboardUtils.setText(dataPublisher, version.getPublisherName());
                            KeyboardUtils.setText(dataType, documentType);
                            KeyboardUtils.setText(dataForm, version.getEdition());
                            KeyboardUtils.setText(dataPages, resources.getString(R.string.format_document_pages_3, version.getPageCount()));
                            KeyboardUtils.setText(dataSeries, document.getSeries());
                            KeyboardUtils.setText(dataIsbn, document.getIsbn());
                            KeyboardUtils.setText(dataLanguage, resources.getString(R.string.prefix_language_3, languages));
                            KeyboardUtils.setText(dataFormat, documentFormat);
                        }
                        else if(document.getVersionCount() > 1) {
                            KeyboardUtils.setText(dataAuthors, document.getAuthors());
                            KeyboardUtils.setText(dataTitle, document.getTitle());
                            KeyboardUtils.setText(dataSign, document.getSign());
                            KeyboardUtils.setText(dataEdition, null);
                            KeyboardUtils.setText(dataPublisher, version.getPublisherName());
                            KeyboardUtils.setText(dataType, documentType);
                            KeyboardUtils.setText(dataForm, null);
                            KeyboardUtils.setText(dataPages, null);
                            KeyboardUtils.setText(dataSeries, document.getSeries());
                            KeyboardUtils.setText(dataIsbn, document.getIsbn());
                            KeyboardUtils.setText(dataLanguage, resources.getString(R.string.prefix_language_3, languages));
                            KeyboardUtils.setText(dataFormat, documentFormat);
                        }
                        break;
                }
                break;
            // A version row always shows the full set, with edition in the form field and the page
            // count.
            case VERSION:
                KeyboardUtils.setText(dataAuthors, document.getAuthors());
                KeyboardUtils.setText(dataTitle, document.getTitle());
                KeyboardUtils.setText(dataSign, document.getSign());
                KeyboardUtils.setText(dataEdition, null);
                KeyboardUtils.setText(dataPublisher, version.getPublisherName());
                KeyboardUtils.setText(dataType, documentType);
                KeyboardUtils.setText(dataForm, version.getEdition());
                KeyboardUtils.setText(dataPages, resources.getString(R.string.format_document_pages_3, version.getPageCount()));
                KeyboardUtils.setText(dataSeries, document.getSeries());
                KeyboardUtils.setText(dataIsbn, document.getIsbn());
                KeyboardUtils.setText(dataLanguage, resources.getString(R.string.prefix_language_3, languages));
                KeyboardUtils.setText(dataFormat, documentFormat);
                break;
        }
    }

    /**
     * An owner can open any page index below the page count; a trial reader only pages in the
     * store's trial set; anyone else none. Example: 10 pages means owner page 9 is accessible and
     * 10 is not. Pages are taken as zero-based, and the version must exist in the store.
     */
    public static boolean isPageAccessible(long versionId, int pageId) {
        boolean isAccessible = false;
        Version version = App.getDocumentStore().getVersion(versionId);
        if (version.isOwner())
            isAccessible = pageId < version.getPageCount();
        else if (version.isTrialReading())
            isAccessible = App.getDocumentStore().getTrialPages(versionId).contains(pageId);
        return isAccessible;
    }
}

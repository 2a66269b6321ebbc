package unnamed;

import android.app.Activity;

import com.softproduct.mylbw.model.AnnotationContent.ContentType;
import com.softproduct.mylbw.model.AnnotationPlace;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.AnnotationEntry.AnnotationAttachment;

/**
 * Exports annotations as text: one annotation through the chooser, or (for ExportAnnotationsViewModel) the
 * text of each. The annotated text of a page that the reader may not read (neither owner nor trial page) is
 * left out.
 */
public final class AnnotationExporter {

    private AnnotationExporter() {
    }

    /** Shares the stored annotation {@code uuid} as text through the chooser. */
    public static void export(Activity activity, String label, String uuid, String subject) {
        AnnotationEntry entry = AnnotationRepository.getAnnotation(uuid);
        // An unknown uuid shares nothing.
        if (entry == null) {
            return;
        }
        StringBuilder text = header(entry.getPlace().getVersionId());
        // Uses the default locale's date format, whereas exportVersion uses the caller's locale.
        text.append(format(entry, DateFormat.getDateTimeInstance()));
        ExportHelper.shareText(activity, label, text.toString(), subject);
    }

    /** Writes the annotations of a version into {@code file} (its folder is made when missing). */
    public static void exportVersion(long versionId, File file, Locale locale) throws IOException {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
        StringBuilder text = header(versionId);
        for (AnnotationEntry entry : AnnotationRepository.getAnnotations(versionId)) {
            // Leaves an empty line between annotations.
            text.append(format(entry, dateFormat)).append('\n');
        }
        StreamUtils.writeToFile(new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)), file);
    }

    /** The document's title and the edition, then an empty line. */
    private static StringBuilder header(long versionId) {
        StringBuilder text = new StringBuilder();
        Version version = App.getDocumentStore().getVersion(versionId);
        // If the version or its document is missing, there is no header and the text starts with
        // the first annotation.
        Document document = version != null ? App.getDocumentStore().getDocument(version.getDocumentId()) : null;
        if (document != null) {
            text.append(document.getTitle());
            if (version.getEdition() != null && !version.getEdition().isEmpty()) {
                text.append(", ").append(version.getEdition());
            }
            text.append("\n\n");
        }
        return text;
    }

    /** Pages (1-based), the annotated text when readable, and the notes and links with their times. */
    static String format(AnnotationEntry entry, DateFormat dateFormat) {
        AnnotationPlace place = entry.getPlace();
        StringBuilder text = new StringBuilder();
        // Pages are stored 0-based and printed 1-based: start 4 and end 6 print "5-7", and start 4
        // and end 4 print "5".
        int start = place.getStartPage() + 1;
        int end = place.getEndPage() + 1;
        text.append(start == end ? String.valueOf(start) : start + "-" + end).append('\n');
        // Only the start page is checked, so a range that starts on a readable page is quoted
        // whole.
        if (place.getAnnotatedText() != null && isTextAvailable(place.getVersionId(), place.getStartPage())) {
            text.append('"').append(place.getAnnotatedText()).append("\"\n");
        }
        for (AnnotationAttachment attachment : entry.getAttachments()) {
            ContentType type = attachment.getContentType();
            // Only notes and links are written; file attachments are left out.
            if (type == ContentType.Text || type == ContentType.URL) {
                Date time = attachment.getContent().getUpdateTime();
                text.append('\n');
                if (time != null) {
                    text.append(dateFormat.format(time)).append('\n');
                }
                text.append(attachment.getContent().getNote()).append('\n');
            }
        }
        return text.toString();
    }

    /** Owner: every page; trial: the trial pages; else none (page 0-based). */
    static boolean isTextAvailable(long versionId, int page) {
        Version version = App.getDocumentStore().getVersion(versionId);
        if (version == null) {
            return false;
        }
        if (version.isOwner()) {
            // For an owner, every page below the page count is readable.
            return page < version.getPageCount();
        }
        // The trial pages are compared as 0-based page numbers.
        return version.isTrialReading() && App.getDocumentStore().getTrialPages(versionId).contains(page);
    }
}

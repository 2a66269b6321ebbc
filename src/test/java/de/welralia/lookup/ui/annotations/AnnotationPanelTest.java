package de.welralia.lookup.ui.annotations;

import static de.welralia.lookup.ui.annotations.ReaderSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.softproduct.mylbw.model.AnnotationContent.ContentType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.ReaderActivity;
import stubserver.StubServer;
import unnamed.AnnotationEntry.AnnotationAttachment;
import unnamed.AnnotationRepository;

/** The panel of an annotation made on page 1 of the owned version 101, opened by a tap on it. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationPanelTest {

    private StubServer server;
    private ReaderActivity reader;
    private String uuid;
    private View panel;

    @Before
    public void setUp() throws Exception {
        // Under DEMO-0001 version 101 is owned, so words on its page 1 can be marked.
        server = startServer("DEMO-0001");
        reader = openReader(101);
        // The uuid is kept because stored(...) reads the annotation back from the repository by
        // it.
        uuid = annotate(reader, 1, 2).getUuid();
        // Word 1 lies inside the mark on words 1..2, so the tap hits the annotation and opens its
        // panel.
        tapWord(reader, 1);
        layout(reader);
        assertTrue("panel open", reader.getSlidingMenu().isMenuShowing());
        panel = reader.getPanelView();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the repository, not the panel, so every check sees what was actually stored.
     */
    private List<AnnotationAttachment> stored(ContentType type) {
        return AnnotationRepository.getAnnotation(uuid).getAttachmentsOfType(type);
    }

    private void click(int id) {
        panel.findViewById(id).performClick();
        // Lays out after every click, since a click can show views that later findViewById calls
        // need.
        layout(reader);
    }

    /** Types into the open footer and presses its Done. */
    private void typeAndDone(String text) {
        ((EditText) panel.findViewById(R.id.stat_bar_qs_panel)).setText(text);
        panel.findViewById(R.id.callOrConnectButton).performClick();
        layout(reader);
    }

    /** Answers the activity the panel started with the file (null: the file behind EXTRA_OUTPUT). */
    private void answer(String action, File file, BooleanSupplier done) throws Exception {
        // Only the next activity started for a result is taken, so every click must be answered
        // before the next one.
        Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        if (file == null) {
            // The camera result carries no data, so the picture is read from cam_temp.jpeg, which
            // must be written before the result arrives.
            Files.write(new File(reader.getExternalFilesDir(null), "cam_temp.jpeg").toPath(), bytes("camera"));
            shadowOf(reader).receiveResult(request, Activity.RESULT_OK, new Intent());
        } else {
            shadowOf(reader).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        // Attaching ends in the background; done tells when it has been stored.
        waitFor(done);
    }

    /** An app that picks PDF files. */
    private void offerPdfPicker() throws Exception {
        // The test package manager knows no apps, so an activity with a PDF GET_CONTENT filter is
        // registered for the intent to resolve to.
        ComponentName picker = new ComponentName("files", "files.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT, "application/pdf");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(reader.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(reader.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    /** A file of the device's shared storage, where a picker finds it. */
    private File file(String name, String content) throws Exception {
        // Shared storage is used because the last part of the first test shows that a file from
        // the app's own folder is refused.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), bytes(content));
        return file;
    }

    private static byte[] bytes(String content) {
        return content.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void imagesAndPdfFilesAreAttachedButNotOver10MiBNorFromTheAppsPrivateFolder() throws Exception {
        click(R.id.annotation_panel_add_img);
        // Gallery first and camera second: the byte checks below depend on this order.
        answer(Intent.ACTION_PICK, file("photo.jpg", "gallery"), () -> stored(ContentType.Image).size() == 1);
        click(R.id.annotation_panel_add_camera);
        answer(MediaStore.ACTION_IMAGE_CAPTURE, null, () -> stored(ContentType.Image).size() == 2);
        offerPdfPicker();
        click(R.id.annotation_panel_add_pdf);
        answer(Intent.ACTION_GET_CONTENT, file("Pflegeplan.pdf", "%PDF-1.4"),
                () -> stored(ContentType.PDF).size() == 1);

        List<AnnotationAttachment> images = stored(ContentType.Image);
        assertEquals(2, images.size());
        assertArrayEquals(bytes("gallery"), Files.readAllBytes(images.get(0).getFile().toPath()));
        assertArrayEquals(bytes("camera"), Files.readAllBytes(images.get(1).getFile().toPath()));
        AnnotationAttachment pdf = stored(ContentType.PDF).get(0);
        assertEquals("Pflegeplan.pdf", pdf.getContent().getNote());
        assertArrayEquals(bytes("%PDF-1.4"), Files.readAllBytes(pdf.getFile().toPath()));

        // Starts as a small PDF and is then stretched past the limit.
        File big = file("Gross.pdf", "%PDF");
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            // 10 * 1024 * 1024 + 1 = 10,485,761 bytes, one byte over 10 MiB.
            out.setLength(10 * 1024 * 1024 + 1);
        }
        click(R.id.annotation_panel_add_pdf);
        String tooBig = reader.getString(R.string.error_attachment_size);
        answer(Intent.ACTION_GET_CONTENT, big, () -> tooBig.equals(ShadowToast.getTextOfLatestToast()));
        // waitFor ends quietly on timeout, so this check is what shows the toast really came.
        assertEquals(tooBig, ShadowToast.getTextOfLatestToast());
        // Still the one PDF from before: the oversized file was not attached.
        assertEquals(1, stored(ContentType.PDF).size());

        File own = new File(reader.getFilesDir(), "own.jpg");
        Files.write(own.toPath(), bytes("private"));
        click(R.id.annotation_panel_add_img);
        String unsupported = reader.getString(R.string.error_unsupported_image);
        // A file under the app's private files folder is turned away with the unsupported-image
        // message.
        answer(Intent.ACTION_PICK, own, () -> unsupported.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, stored(ContentType.Image).size());
    }

    @Test
    public void aVoiceNoteIsRecordedAndPlays() throws Exception {
        // Granted beforehand, so the record click finds the permission already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.annotation_panel_add_record);
        View record = panel.findViewById(R.id.recordButton);
        record.performClick();
        assertTrue("recording", record.isSelected());
        // The bytes written to record.mp3 between the two clicks are what the second click stores,
        // as the check below shows.
        Files.write(new File(reader.getExternalFilesDir(null), "record.mp3").toPath(), bytes("voice"));
        record.performClick();
        layout(reader);

        File sound = stored(ContentType.Sound).get(0).getFile();
        assertArrayEquals(bytes("voice"), Files.readAllBytes(sound.toPath()));
        // The shadow player needs media info for this path before it can play it: 1000 ms long,
        // prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ListView list = panel.findViewById(R.id.listView);
        // Row 1 is taken as the sound entry and its child 1 as the play button; a change of the
        // row layout moves both.
        View play = ((android.view.ViewGroup) list.getChildAt(1)).getChildAt(1);
        play.performClick();
        assertTrue("playing", play.isActivated());
    }

    @Test
    public void deleteRemovesTheAnnotation() {
        click(R.id.annotation_panel_delete);
        clickInDialog(reader.getString(R.string.delete));

        assertNull(AnnotationRepository.getAnnotation(uuid));
        // The annotation must be gone from both the repository and the panel controller's list.
        assertEquals(0, reader.getCurrentFragment().getPanelController().getAnnotations().size());
        assertTrue("panel closed", !reader.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void notesAndLinksAreStoredAndExportAndShareHandTheAnnotationOn() throws Exception {
        click(R.id.annotation_panel_add_text);
        // The text and the link footers use the same edit field and Done button.
        typeAndDone("Merken");
        click(R.id.annotation_panel_add_url);
        typeAndDone("example.org/pflege");
        assertEquals("Merken", stored(ContentType.Text).get(0).getContent().getNote());
        assertEquals("example.org/pflege", stored(ContentType.URL).get(0).getContent().getNote());
        click(R.id.annotation_panel_add_img);
        answer(Intent.ACTION_PICK, file("photo.jpg", "gallery"), () -> stored(ContentType.Image).size() == 1);

        click(R.id.annotation_panel_export);
        // The started intent wraps the intent that matters in EXTRA_INTENT.
        Intent export = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = export.getStringExtra(Intent.EXTRA_TEXT);
        // "der Pflege" is the text marked in setUp.
        assertTrue(text, text.contains("der Pflege") && text.contains("Merken") && text.contains("example.org/pflege"));

        click(R.id.annotation_panel_share);
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("der Pflege") && text.contains("Merken") && text.contains("example.org/pflege"));
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the image goes as a stream; the note and the link travel in EXTRA_TEXT.
        assertEquals(1, streams.size());
        // The URI must carry this provider authority to equal the one the share built.
        assertEquals(FileProvider.getUriForFile(reader, "de.welralia.careum.file_provider",
                stored(ContentType.Image).get(0).getFile()), streams.get(0));
    }
}

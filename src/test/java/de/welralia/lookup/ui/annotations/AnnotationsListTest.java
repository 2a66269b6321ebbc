package de.welralia.lookup.ui.annotations;

import static de.welralia.lookup.ui.annotations.ReaderSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationPlace;
import com.softproduct.mylbw.model.Group;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.activity.administration.AdministrationSimpleActivity;
import de.welralia.lookup.ui.fragment.annotationsexport.ExportAnnotationsDialog;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;
import stubserver.StubServer;
import unnamed.AnnotationEntry;
import unnamed.AnnotationRepository;

/** The annotations list of the open version, opened from the reader's menu, and its export. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationsListTest {

    private StubServer server;
    private ReaderActivity reader;
    /**
     * Kept so the list's result can be handed back against the reader's original request.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() throws Exception {
        server = startServer("DEMO-0001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A stored mark on the page (0-based) of the version, in the groups. */
    static AnnotationEntry mark(long versionId, int page, String text, String... groups) {
        // Stored straight into the repository, without any selection in the reader.
        AnnotationEntry entry = new AnnotationEntry();
        entry.getAnnotation().setType(Annotation.AnnotationType.Mark);
        entry.getAnnotation().setColor(Annotation.AnnotationColor.Yellow);
        entry.getAnnotation().setUpdateTime(new Date());
        AnnotationPlace place = entry.getPlace();
        place.setVersionId(versionId);
        // The page is 0-based, and start and end are the same page.
        place.setStartPage(page);
        place.setEndPage(page);
        place.setAnnotatedText(text);
        // List.of gives an unmodifiable list, so the groups are copied into an ArrayList for the
        // entry.
        entry.setGroups(new ArrayList<>(List.of(groups)));
        AnnotationRepository.insert(entry);
        return entry;
    }

    /** The reader's menu item "Annotations", and the list screen it starts. */
    private AdministrationSimpleActivity openList() {
        reader.getSlidingMenu().findViewById(R.id.menu_annotations).performClick();
        // Robolectric starts no activity by itself, so the list is built here from the intent the
        // reader started.
        started = shadowOf(reader).getNextStartedActivityForResult();
        AdministrationSimpleActivity list = Robolectric.buildActivity(AdministrationSimpleActivity.class,
                started.intent).setup().get();
        layout(list);
        return list;
    }

    /** The rows of the list, each as its shown texts. */
    static List<String> rows(Activity list) {
        // Only children the RecyclerView has laid out are seen, so rows beyond the 1920 px window
        // are missed.
        layout(list);
        RecyclerView recycler = list.findViewById(R.id.annotations_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(texts(recycler.getChildAt(i)));
        }
        return rows;
    }

    static View row(Activity list, String text) {
        RecyclerView recycler = list.findViewById(R.id.annotations_recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (texts(recycler.getChildAt(i)).contains(text)) {
                return recycler.getChildAt(i);
            }
        }
        // Fails the test instead of returning null.
        throw new AssertionError("no row with " + text);
    }

    @Test
    public void theListShowsTheAnnotationsByGroupAndGoesToOnesPage() {
        reader = openReader(101);
        Group course = new Group();
        course.setName("Kurs");
        App.getLoginStore().createGroup(course);
        annotate(reader, 1, 2);
        mark(101, 3, "Planen", course.getUuid());
        // A mark in version 201 must not appear in the list of 101.
        mark(201, 0, "Handbuch");

        AdministrationSimpleActivity list = openList();
        list.findViewById(R.id.annotations_panel_mode_two_button).performClick();

        List<String> rows = rows(list);
        // The rows are the private header, the mark from annotate, the Kurs header and "Planen";
        // the 201 mark is absent.
        assertEquals(4, rows.size());
        // A header shows only its title, so its texts are the title followed by one '|'.
        assertEquals(list.getString(R.string.annotations_group_private) + "|", rows.get(0));
        assertContains(rows.get(1), "der Pflege|");
        assertContains(rows.get(2), "Kurs|");
        assertContains(rows.get(3), "Planen|");

        row(list, "Planen").performClick();
        assertEquals(true, list.isFinishing());
        // Delivers the list's result to the reader, which the framework would do after finish().
        shadowOf(reader).receiveResult(started.intent, shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        idle(500);
        // 3 is the 0-based page given to mark(...) above.
        assertEquals(3, reader.getCurrentPageIndex());
    }

    @Test
    public void anAnnotationOnALockedPageShowsThePlaceholderAndTheOffer() {
        reader = openReader(201);
        // Under this PAK 201 is only a trial, and its page 3 is listed as locked.
        mark(201, 3, "Desinfektion");

        AdministrationSimpleActivity list = openList();
        String locked = list.getString(R.string.annotations_item_locked);
        assertContains(rows(list).get(0), locked);

        row(list, locked).performClick();
        clickInDialog(list.getString(R.string.dialog_action_buy_3));
        assertNotNull(list.getSupportFragmentManager().findFragmentByTag(PurchaseVersionFragment.TAG));
    }

    @Test
    public void exportWritesTheVersionsAnnotationsUnderTheName() throws Exception {
        // Export needs a signed-in reader; GroupsTest shows the sign-in prompt otherwise.
        signIn("anna", "anna-pass");
        reader = openReader(101);
        annotate(reader, 1, 2);
        mark(201, 0, "Handbuch");

        AdministrationSimpleActivity list = openList();
        list.findViewById(R.id.annotations_panel_export_button).performClick();
        idle(200);
        // The export dialog is a child of the fragment tagged "annotations".
        DialogFragment export = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("annotations")
                .getChildFragmentManager().findFragmentByTag(ExportAnnotationsDialog.TAG);
        ((EditText) export.requireView().findViewById(R.id.nameInput)).setText("Pflege Notizen");
        export.requireView().findViewById(R.id.saveButton).performClick();
        // The typed name becomes the file name, with .txt, under exports in the external files
        // folder.
        File file = new File(list.getExternalFilesDir(null), "exports/Pflege Notizen.txt");
        // The dialog closes once writing has ended, and only then is the file read.
        waitFor(() -> export.getDialog() == null);

        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertContains(text, "Grundlagen der Pflege");
        assertContains(text, "der Pflege");
        // Only annotations of the open version 101 are exported.
        assertEquals(false, text.contains("Handbuch"));
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                list.getString(R.string.export_annotations_success_message)));
    }

    private static void assertContains(String text, String part) {
        if (!text.contains(part)) {
            throw new AssertionError("'" + part + "' not in '" + text + "'");
        }
    }
}

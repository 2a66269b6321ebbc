package de.welralia.lookup.ui.annotations;

import static de.welralia.lookup.ui.annotations.ReaderSupport.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.ActionMode;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.softproduct.mylbw.model.Annotation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.view.Spinner;
import stubserver.StubServer;
import unnamed.AnnotationEntry;
import unnamed.AnnotationRepository;

/** Text selected on page 1 of the owned version 101 ("Grundlagen der Pflege"). */
@RunWith(RobolectricTestRunner.class)
public class TextSelectionTest {

    /**
     * Each test assigns this before anything else, and tearDown stops it.
     */
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theSelectionIsCopiedMarkedInTheChosenStyleAndSearched() throws Exception {
        server = startServer("DEMO-0001");
        ReaderActivity reader = openReader(101);
        // The selection must read "der Pflege": the copy, the stored annotation and the search
        // query below are all compared with that text.
        selectWords(reader, 1, 2);
        ActionMode mode = reader.getCurrentFragment().getPanelController().getActionMode();
        assertNotNull("action mode", mode);

        // Copying only fills the clipboard and stores no annotation, as the count of 0 below
        // shows.
        mode.getMenu().performIdentifierAction(R.id.action_annotation_copy_text, 0);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("der Pflege", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(0, AnnotationRepository.getAnnotations(101).size());

        Spinner styles = (Spinner) mode.getMenu().findItem(R.id.action_annotation_spinner).getActionView();
        // Picking a style stores the selection as an annotation. Position 2 gives a green mark.
        styles.setSelection(2);
        // Lets the store finish before the repository is read.
        idle(100);
        List<AnnotationEntry> stored = AnnotationRepository.getAnnotations(101);
        assertEquals(1, stored.size());
        assertEquals("der Pflege", stored.get(0).getPlace().getAnnotatedText());
        assertEquals(Annotation.AnnotationType.Mark, stored.get(0).getAnnotation().getType());
        assertEquals(Annotation.AnnotationColor.Green, stored.get(0).getAnnotation().getColor());
        // Position 5 changes the type of the annotation read at index 0 to underline.
        styles.setSelection(5);
        idle(100);
        assertEquals(Annotation.AnnotationType.Underline,
                AnnotationRepository.getAnnotations(101).get(0).getAnnotation().getType());

        // This menu id opens the search dialog with the selection as its query.
        mode.getMenu().performIdentifierAction(R.id.action_document_share_annotation, 0);
        idle(500);
        DialogFragment search = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("SearchFragment");
        assertNotNull("search dialog", search);
        // Lays out the dialog's views before its query field is read.
        layout(search.requireDialog().getWindow().getDecorView());
        // The query must have run exactly once.
        assertEquals("searched once", 1, App.getSearchService().getSearchHistory().size());
        assertEquals("der Pflege",
                ((EditText) search.requireView().findViewById(R.id.queryInput)).getText().toString());
    }
}

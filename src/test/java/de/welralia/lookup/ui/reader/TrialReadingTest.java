package de.welralia.lookup.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Annotation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.util.Date;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;
import unnamed.AnnotationEntry;
import unnamed.AnnotationRepository;

/**
 * A trial shows its trial pages; other pages get the 'sorry' dialog with the purchase offer; a trial takes
 * no bookmark and shows no marker.
 */
public class TrialReadingTest extends ReaderTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pageOutsideTrialOffersPurchaseAndTrialGetsNoBookmarks() throws Exception {
        startServer("DEMO-0001");
        // The bookmark is stored for version 201, page 1, before the reader opens. This shows that
        // a trial neither shows it nor removes it.
        AnnotationEntry kept = new AnnotationEntry();
        kept.getAnnotation().setType(Annotation.AnnotationType.AnnotTypeBookmark);
        kept.getAnnotation().setUpdateTime(new Date());
        kept.getPlace().setVersionId(201);
        kept.getPlace().setStartPage(1);
        kept.getPlace().setEndPage(1);
        AnnotationRepository.insert(kept);
        ReaderActivity reader = open(201);
        // There are 2 trial pages, so the progress counts 2.
        assertEquals("1 / 2", progress(reader));

        // Contents entry 1 leads to a page outside the trial.
        chooseContents(reader, 1);
        assertTrue(dialogTexts(), dialogTexts().contains("Buy this document to read this page."));
        clickDialogButton("Buy");
        Fragment offer = reader.getSupportFragmentManager().findFragmentByTag(PurchaseVersionFragment.TAG);
        waitFor(() -> ((RecyclerView) offer.requireView().findViewById(R.id.recyclerView)).getAdapter()
                .getItemCount() > 1);
        layout(offer.requireView());
        assertTrue(texts(offer.requireView()), texts(offer.requireView()).contains("Handbuch Hygiene (Vollversion)"));
        // The refused page leaves the reader where it was.
        assertEquals("1 / 2", progress(reader));

        // The tap goes through the window, as a finger's does, so the view on top of the icon
        // handles it.
        tapOnScreen(reader.getCurrentFragment().getBookmarkView().findViewById(R.id.icon));
        assertTrue(dialogTexts(), dialogTexts().contains("Buy this document to use bookmarks."));
        // The refused bookmark adds none, and the stored one is still there.
        assertEquals(1, AnnotationRepository.getBookmarks(201).size());

        seekTo(reader, 1);
        assertEquals("2", shownLabel(reader));
        // The bookmark stored for page 1 shows no marker on a trial page.
        assertEquals(View.GONE, reader.findViewById(R.id.icon_bookmarks).getVisibility());
    }

    /** The pager shows the trial pages only, and the contents map a document page to its trial position. */
    @Test
    public void trialPagesMapToPagerPositions() throws Exception {
        // The trial pages [1,2] give the pager the labels "b" and "c". Position 0 is label "b".
        startServer(writeData(folder.getRoot().toPath(), false, "[1,2]", 0, 0, "[]", "[]"), "P-1", null);
        ReaderActivity reader = open(7);
        assertEquals("1 / 2", progress(reader));
        assertEquals("b", shownLabel(reader));

        // The only contents entry has 'pageDst' 3. It shows "c", the third page, which is the
        // trial's second position.
        chooseContents(reader, 0);
        assertEquals("c", shownLabel(reader));
        assertEquals("2 / 2", progress(reader));

        // Opened at document page 2 (as a search result opens it): the trial's first page.
        ReaderActivity.start(7, 2, reader);
        ReaderActivity atPage = Robolectric.buildActivity(ReaderActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().get();
        settle(atPage);
        // Document page 2 shows "b", the second label.
        assertEquals("b", shownLabel(atPage));
    }
}

package de.welralia.lookup.ui.library;

import static de.welralia.lookup.ui.library.LibraryTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Version;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.DocumentInfoActivity;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.activity.SplashActivity;
import stubserver.StubServer;
import unnamed.LibraryAdapter;

/**
 * The library from the launcher against the server replacement (sample data, PAK DEMO-0001: owner of 101
 * "Grundlagen", trial of 201 "Hygiene", an ended right on 301 "Jahrbuch").
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreenTest {

    /**
     * Text of the owned, undownloaded row. Rows are built by appending "|" after it, as in UNTIL +
     * OWNED + "|".
     */
    private static final String OWNED = "Not downloaded 3.54 kB";
    private static final String UNTIL = "Readable until 31.12.99|";

    private StubServer server;

    @After
    public void tearDown() {
        // The splash test starts no server.
        if (server != null) {
            server.stop();
        }
    }

    private LibraryActivity start() throws Exception {
        server = startServer("DEMO-0001");
        return launch();
    }

    private static Version version(long versionId) {
        return App.getDocumentStore().getVersion(versionId);
    }

    private static int pagesOnDisk(long versionId) {
        // A missing directory lists as null and counts as 0 pages.
        String[] files = App.getTaskStore().getVersionDir(versionId).list();
        return files == null ? 0 : files.length;
    }

    /** The splash, after 2 s the library with the link's data and extras (not a link from recents). */
    @Test
    public void splashOpensTheLibraryAfterTwoSecondsWithTheLink() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/group/k1")).putExtra("from", "mail");
        Activity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        assertEquals(1, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());
        // At 1900 ms nothing is started yet. The next 100 ms reach the 2 s delay.
        idle(1900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link.getData(), next.getData());
        assertEquals("mail", next.getStringExtra("from"));
        assertTrue(splash.isFinishing());

        // A link opened again from recents loses its data but keeps its extras.
        link.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        idle(2000);
        next = shadowOf(splash).getNextStartedActivity();
        assertNull(next.getData());
        assertEquals("mail", next.getStringExtra("from"));
    }

    /** After the sync the library lists what the PAK may read, by category; grid and list modes. */
    @Test
    public void listsTheSyncedDocumentsInListAndGridMode() throws Exception {
        LibraryActivity library = start();
        // In list mode a category header precedes each document row: the expired Jahrbuch under
        // Archiv, the trial under Hygiene, the owned version under Pflege.
        assertEquals(List.of("Archiv|", "Reading right expired|", "Hygiene|", UNTIL + "Trial 1.18 kB|",
                "Pflege|", UNTIL + OWNED + "|"), screen(library));

        actionBar(library, R.id.gridModeButton).performClick();
        settle();
        assertEquals(List.of("All documents|", UNTIL + OWNED + "|",
                UNTIL + "Trial 1.18 kB|", "Reading right expired|", "Archive|", "Reading right expired|"),
                screen(library));
        LibraryAdapter adapter = (LibraryAdapter) ((RecyclerView) library.findViewById(R.id.recyclerView)).getAdapter();
        // Position 0 is the "All documents" header and cannot be selected.
        assertFalse(adapter.isSelectable(0));
        assertTrue(adapter.isSelectable(1));

        actionBar(library, R.id.listModeButton).performClick();
        settle();
        assertEquals(6, screen(library).size());
    }

    /** The text filter; an empty filter lists all again, one that matches nothing lists nothing. */
    @Test
    public void textFilterKeepsTheMatchingDocuments() throws Exception {
        LibraryActivity library = start();
        // Upper case and a trailing space still match, so the filter ignores case and the trailing
        // space.
        filter(library, "hygiene ");
        assertEquals(List.of("Hygiene|", UNTIL + "Trial 1.18 kB|"), screen(library));
        // Matches the Pflege document, although its row does not show this text.
        filter(library, "zweite auflage");
        assertEquals(List.of("Pflege|", UNTIL + OWNED + "|"), screen(library));
        filter(library, "");
        assertEquals(6, screen(library).size());
        filter(library, "Kochbuch");
        assertTrue(screen(library).isEmpty());
    }

    /** The sort dialog; closing it reloads the library in the new order. */
    @Test
    public void sortDialogReordersTheLibrary() throws Exception {
        LibraryActivity library = start();
        actionBar(library, R.id.gridModeButton).performClick();
        library.findViewById(R.id.sort).performClick();
        settle();
        View dialog = latestDialog().getWindow().getDecorView();
        // The reversed order takes effect only when the dialog closes and the library reloads,
        // hence the wait.
        dialog.findViewById(R.id.reverse_ordering_switch).performClick();
        dialog.findViewById(R.id.close_button).performClick();
        waitFor(() -> screen(library).get(1).contains("Reading right expired"));
        assertEquals(List.of("All documents|", "Reading right expired|", UNTIL + "Trial 1.18 kB|",
                UNTIL + OWNED + "|", "Archive|", "Reading right expired|"), screen(library));
    }

    /** The category side menu selects the categories shown; its first row shows all again. */
    @Test
    public void categoryMenuSelectsWhatIsShown() throws Exception {
        LibraryActivity library = start();
        library.findViewById(R.id.main_category_toggle).performClick();
        ListView menu = library.findViewById(R.id.main_categories);
        assertTrue(menu.isShown());
        // The entries are "all", Archiv, Hygiene and Pflege, filled after the menu opens.
        waitFor(() -> menu.getCount() == 4);
        menu.performItemClick(null, 2, menu.getItemIdAtPosition(2)); // after "all" and Archiv
        waitFor(() -> screen(library).size() == 2);
        assertEquals(List.of("Hygiene|", UNTIL + "Trial 1.18 kB|"), screen(library));
        assertEquals("Hygiene", ((TextView) library.findViewById(R.id.main_category_toggle)).getText().toString());

        menu.performItemClick(null, 0, menu.getItemIdAtPosition(0));
        waitFor(() -> screen(library).size() == 6);
    }

    /** Pulling the list down syncs again: a code activated meanwhile shows its documents. */
    @Test
    public void pullToRefreshSyncsAgain() throws Exception {
        // TRIAL-0001 gives a trial of the Pflege document only.
        server = startServer("TRIAL-0001");
        LibraryActivity library = launch();
        assertEquals(List.of("Pflege|", "Trial 1.77 kB|"), screen(library));
        // Activates the code on the server side only. The screen changes after the next sync.
        activateOnServer("DEMO-0001", null);

        pull(library.findViewById(R.id.refreshLayout));
        waitFor(() -> screen(library).size() == 6);
        assertTrue(screen(library).contains(UNTIL + OWNED + "|"));
    }

    /**
     * A tap opens the document info while nothing is downloaded, the reader on the downloaded version; the
     * row's info action opens the info.
     */
    @Test
    public void tapOpensTheInfoThenTheReaderOnTheDownloadedVersion() throws Exception {
        LibraryActivity library = start();
        clickInRow(library, "Grundlagen", R.id.version_cover);
        Intent info = shadowOf(library).getNextStartedActivity();
        assertEquals(DocumentInfoActivity.class.getName(), info.getComponent().getClassName());

        // Downloads the owned version. After that a tap on the cover opens the reader and puts the
        // version on the desk.
        clickInRow(library, "Grundlagen", R.id.owned_action_button);
        waitFor(() -> version(101).isDownloaded());
        clickInRow(library, "Grundlagen", R.id.version_cover);
        Intent reader = shadowOf(library).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(version(101).isOnDesk());

        clickInRow(library, "Grundlagen", R.id.info_action_icon);
        info = shadowOf(library).getNextStartedActivity();
        assertEquals(DocumentInfoActivity.class.getName(), info.getComponent().getClassName());
    }

    /**
     * The owned version with all pages, the trial with its trial pages only; while a download runs its
     * progress shows and neither a second download nor a delete is offered; a delete only after the confirmation.
     */
    @Test
    public void downloadsOwnedAndTrialVersionsWithProgress() throws Exception {
        LibraryActivity library = start();
        // The row must show its progress and offer neither a second download nor a delete
        // confirmation.
        synchronized (App.getTaskStore().getDownloadJob(101)) {
            // the worker waits for this lock before its first page: the download stays queued
            clickInRow(library, "Grundlagen", R.id.owned_action_button);
            View row = documentRow(library, "Grundlagen");
            assertTrue(visible(row.findViewById(R.id.download_progress_bar)));
            assertEquals(UNTIL + "1 download running|", texts(row));
            assertFalse(visible(row.findViewById(R.id.owned_action_button)));
            row.findViewById(R.id.delete_action_button).performClick();
            settle();
            // While the download runs, the delete action opens no dialog.
            assertEquals("", dialogTexts());
        }
        waitFor(() -> version(101).isDownloaded());
        // The owned version stores all 6 pages. The trial below stores only its 2 trial pages.
        assertEquals(6, pagesOnDisk(101));
        assertFalse(visible(documentRow(library, "Grundlagen").findViewById(R.id.download_progress_bar)));

        clickInRow(library, "Grundlagen", R.id.delete_action_button);
        assertTrue(dialogTexts().contains("Delete the downloaded files of this document?"));
        clickInDialog("Cancel");
        assertTrue(version(101).isDownloaded());
        clickInRow(library, "Grundlagen", R.id.delete_action_button);
        clickInDialog("Delete");
        waitFor(() -> !version(101).isDownloaded());
        assertEquals(0, pagesOnDisk(101));
        assertTrue(texts(documentRow(library, "Grundlagen")).contains(OWNED));

        clickInRow(library, "Hygiene", R.id.trial_action_button);
        waitFor(() -> version(201).isDownloaded());
        assertEquals(2, pagesOnDisk(201));
        // After the trial download the row shows only the reading date.
        assertEquals(UNTIL, texts(documentRow(library, "Hygiene")));
    }

    /** A paused download (as the info screen pauses it) resumes from the queue label; a long press cancels it. */
    @Test
    public void pausedDownloadResumesOrIsCancelled() throws Exception {
        LibraryActivity library = start();
        synchronized (App.getTaskStore().getDownloadJob(101)) {
            clickInRow(library, "Grundlagen", R.id.owned_action_button);
            // Paused inside the lock, so no page is fetched before the pause.
            App.getDocumentStore().pauseDownload(101);
        }
        settle();
        View row = documentRow(library, "Grundlagen");
        assertTrue(texts(row).contains("1 download queued"));
        // A long press on a queued row cancels the download and leaves no page on disk.
        row.findViewById(R.id.version_cover).performLongClick();
        waitFor(() -> !version(101).isDownloading());
        assertEquals(0, pagesOnDisk(101));
        assertTrue(texts(documentRow(library, "Grundlagen")).contains(OWNED));

        synchronized (App.getTaskStore().getDownloadJob(101)) {
            clickInRow(library, "Grundlagen", R.id.owned_action_button);
            App.getDocumentStore().pauseDownload(101);
        }
        settle();
        // The queue label resumes the paused download to the end.
        clickInRow(library, "Grundlagen", R.id.queue_action_button);
        waitFor(() -> version(101).isDownloaded());
        assertEquals(6, pagesOnDisk(101));
    }

    /** The desk (reading panel): add from the row, open from the panel, remove, remove all. */
    @Test
    public void readingPanelAddOpenRemoveAndRemoveAll() throws Exception {
        LibraryActivity library = start();
        clickInRow(library, "Grundlagen", R.id.owned_action_button);
        waitFor(() -> version(101).isDownloaded());

        // Selecting the row and then pressing read toggles the desk. The same two clicks take the
        // version off again further down.
        clickInRow(library, "Grundlagen", R.id.select_action_button);
        clickInRow(library, "Grundlagen", R.id.read_action_icon);
        assertTrue(version(101).isOnDesk());
        List<View> desk = rows(library, R.id.panel_content);
        assertEquals(1, desk.size());
        assertTrue(texts(desk.get(0)).contains("Grundlagen"));

        desk.get(0).performClick();
        assertEquals(ReaderActivity.class.getName(),
                shadowOf(library).getNextStartedActivity().getComponent().getClassName());

        clickInRow(library, "Grundlagen", R.id.select_action_button);
        clickInRow(library, "Grundlagen", R.id.read_action_icon);
        assertFalse(version(101).isOnDesk());
        assertTrue(rows(library, R.id.panel_content).isEmpty());

        clickInRow(library, "Grundlagen", R.id.select_action_button);
        clickInRow(library, "Grundlagen", R.id.read_action_icon);
        // A long press shows the remove control, which is child 2 of the panel row.
        rows(library, R.id.panel_content).get(0).performLongClick();
        View remove = ((ViewGroup) rows(library, R.id.panel_content).get(0)).getChildAt(2);
        assertTrue(visible(remove));
        remove.performClick();
        settle();
        assertFalse(version(101).isOnDesk());
        assertTrue(rows(library, R.id.panel_content).isEmpty());

        clickInRow(library, "Grundlagen", R.id.select_action_button);
        clickInRow(library, "Grundlagen", R.id.read_action_icon);
        // Removing all also deletes the downloaded files, once "Continue" is clicked.
        library.findViewById(R.id.remove_action_button).performClick();
        clickInDialog("Continue");
        waitFor(() -> !version(101).isDownloaded());
        assertFalse(version(101).isOnDesk());
        assertEquals(0, pagesOnDisk(101));
        assertTrue(rows(library, R.id.panel_content).isEmpty());
    }
}

package de.welralia.lookup.ui.library;

import static de.welralia.lookup.ui.library.LibraryTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.softproduct.mylbw.model.Category;
import com.softproduct.mylbw.model.Version;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.DocumentInfoActivity;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;
import stubserver.StubServer;
import unnamed.DownloadEvent;

/**
 * The document info screen of "Grundlagen der Pflege" (version 101, owned through PAK DEMO-0001), opened by a
 * tap on the library row, and its download controls.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentInfoScreenTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Taps the cover of the "Grundlagen" row. While nothing is downloaded this opens the info
     * screen, which is returned.
     */
    private DocumentInfoActivity open(boolean twoEditions) throws Exception {
        server = twoEditions ? startServerWithTwoEditions("DEMO-0001") : startServer("DEMO-0001");
        LibraryActivity library = launch();
        clickInRow(library, "Grundlagen", R.id.version_cover);
        return start(library, DocumentInfoActivity.class);
    }

    private static Version version(long versionId) {
        return App.getDocumentStore().getVersion(versionId);
    }

    /**
     * NOT_RUNNING means the worker has stopped. A paused download still counts as downloading in
     * the version.
     */
    private static boolean notRunning(long versionId) {
        return App.getTaskStore().getDownloadJob(versionId).getState() == DownloadEvent.DownloadState.NOT_RUNNING;
    }

    /**
     * Categories of document 1. The expectations below list them in name order.
     */
    private static List<String> categoriesOfDocument() {
        List<String> names = new ArrayList<>();
        for (Category category : App.getDocumentStore().getDocumentCategories(1)) {
            names.add(category.getName());
        }
        return names;
    }

    /** Details, description and the share text. */
    @Test
    public void showsAndSharesTheDetails() throws Exception {
        DocumentInfoActivity info = open(false);
        String screen = texts(info.getWindow().getDecorView());
        // texts() ends every view's text with "|", so each entry must match up to the end of one
        // view, as in "Download 3.54 kB|".
        for (String text : new String[]{"Grundlagen|", "A. Beispiel, B. Muster|", "Grundlagen der Pflege|",
                "978-3-000000-01-1|", "Beispielverlag|", "Einfuehrung in die Grundlagen.|", "Download 3.54 kB|"}) {
            assertTrue(text + " in " + screen, screen.contains(text));
        }
        // The access hint stays hidden for an owned version.
        assertFalse(visible(info.findViewById(R.id.access_hint)));

        actionBar(info, R.id.button_share).performClick();
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT, and the text is read from that
        // inner intent.
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Grundlagen der Pflege\n") && text.contains("978-3-000000-01-1\n")
                && text.endsWith("Description:\nEinfuehrung in die Grundlagen.\n"));
    }

    /**
     * Download with progress, pause (cancel on a running download), cancel (on a paused one), resume;
     * no second download is offered while one runs. Then the desk toggle of the downloaded document.
     */
    @Test
    public void downloadsPausesCancelsResumesAndTogglesTheDesk() throws Exception {
        DocumentInfoActivity info = open(false);
        // Every click in this block happens before any page is fetched, so progress stays at 0%
        // and the cancel click meets a running download.
        synchronized (App.getTaskStore().getDownloadJob(101)) {
            // the worker waits for this lock before its first page
            info.findViewById(R.id.size_button).performClick();
            settle();
            assertTrue(visible(info.findViewById(R.id.progress_container)));
            assertEquals("Downloading 0%", ((TextView) info.findViewById(R.id.progress_text)).getText().toString());
            assertFalse(visible(info.findViewById(R.id.size_button)));
            // Cancel on a running download only pauses it: it stays downloading, nothing is
            // downloaded, and the resume button appears.
            info.findViewById(R.id.cancel_button).performClick();
        }
        waitFor(() -> notRunning(101));
        assertTrue(version(101).isDownloading() && !version(101).isDownloaded());
        assertTrue(visible(info.findViewById(R.id.download_button)));

        // The same button on a paused download cancels it, which brings back the size button.
        info.findViewById(R.id.cancel_button).performClick();
        waitFor(() -> !version(101).isDownloading());
        assertFalse(visible(info.findViewById(R.id.progress_container)));
        assertTrue(visible(info.findViewById(R.id.size_button)));

        // Start and pause inside one lock, so the paused download has fetched no page.
        synchronized (App.getTaskStore().getDownloadJob(101)) {
            info.findViewById(R.id.size_button).performClick();
            info.findViewById(R.id.cancel_button).performClick();
        }
        waitFor(() -> notRunning(101));
        // Resumes the paused download, which then runs to the end.
        info.findViewById(R.id.download_button).performClick();
        waitFor(() -> version(101).isDownloaded());
        assertFalse(visible(info.findViewById(R.id.progress_container)));
        assertTrue(visible(info.findViewById(R.id.delete_button)));

        TextView desk = info.findViewById(R.id.desk_button);
        assertEquals("Add to desk", desk.getText().toString());
        desk.performClick();
        settle();
        assertTrue(version(101).isOnDesk());
        assertEquals("Remove from desk", desk.getText().toString());
        desk.performClick();
        settle();
        assertFalse(version(101).isOnDesk());
    }

    /** The categories dialog: assign, add, rename, remove (confirmed); names must be new and not empty. */
    @Test
    public void categoriesDialogAddsRenamesRemovesAndAssigns() throws Exception {
        DocumentInfoActivity info = open(false);
        View categoriesButton = info.findViewById(R.id.categories_button);
        categoriesButton.performClick();
        settle();
        View dialog = latestDialog().getWindow().getDecorView();
        // The rows are Archiv, Hygiene, Pflege and Add. The document starts in Pflege only (index
        // 2).
        List<View> rows = rows(dialog, R.id.categories_list);
        assertEquals("Archiv|Hygiene|Pflege|Add|", texts(dialog.findViewById(R.id.categories_list)));
        // Child 0 of a category row is its check box. Child 1 edits and child 2 removes, as used
        // further down.
        assertTrue(((CheckBox) ((ViewGroup) rows.get(2)).getChildAt(0)).isChecked());

        ((ViewGroup) rows.get(1)).getChildAt(0).performClick();
        assertEquals(List.of("Hygiene", "Pflege"), categoriesOfDocument());
        ((ViewGroup) rows.get(2)).getChildAt(0).performClick();
        assertEquals(List.of("Hygiene"), categoriesOfDocument());

        EditText name = dialog.findViewById(R.id.category_name_input);
        // Row 3 is the "Add" row at this point.
        rows.get(3).performClick();
        assertTrue(visible(dialog.findViewById(R.id.category_edit_panel)));
        View save = dialog.findViewById(R.id.save_category_button);
        // Differs from "Hygiene" only in case and is still refused, so the name check ignores
        // case.
        name.setText("hygiene");
        save.performClick();
        settle();
        assertTrue(dialogTexts().contains("A category with this name already exists."));
        clickInDialog("OK");
        name.setText("Favoriten");
        save.performClick();
        settle();
        // Saving a new category also assigns it to the document.
        assertEquals(List.of("Favoriten", "Hygiene"), categoriesOfDocument());
        // A new category is listed after the existing ones and before "Add", not in name order.
        assertEquals("Archiv|Hygiene|Pflege|Favoriten|Add|", texts(dialog.findViewById(R.id.categories_list)));

        ((ViewGroup) rows(dialog, R.id.categories_list).get(3)).getChildAt(1).performClick();
        assertEquals("Favoriten", name.getText().toString());
        name.setText("Lieblinge");
        save.performClick();
        settle();
        assertEquals(List.of("Hygiene", "Lieblinge"), categoriesOfDocument());

        ((ViewGroup) rows(dialog, R.id.categories_list).get(3)).getChildAt(2).performClick();
        settle();
        assertTrue(dialogTexts().contains("Remove this category?"));
        clickInDialog("OK");
        assertEquals(List.of("Hygiene"), categoriesOfDocument());
        assertEquals("Archiv|Hygiene|Pflege|Add|", texts(dialog.findViewById(R.id.categories_list)));

        // Cleared first, so the assert shows that closing the dialog sets it again.
        categoriesButton.setActivated(false);
        dialog.findViewById(R.id.categories_cancel_button).performClick();
        settle();
        assertTrue(categoriesButton.isActivated());
    }

    /** The version cards of a document with two editions: buy the newer one, read, desk and delete the owned one. */
    @Test
    public void versionCardsOfTwoEditions() throws Exception {
        DocumentInfoActivity info = open(true);
        // One card per edition, the newer one first.
        ViewGroup cards = info.findViewById(R.id.schedule_view);
        assertTrue(visible(cards));
        assertEquals(2, cards.getChildCount());
        View newer = cards.getChildAt(0);
        View owned = cards.getChildAt(1);
        assertTrue(texts(newer), texts(newer).contains("3. Auflage 2025"));
        assertTrue(texts(owned), texts(owned).contains("2. Auflage 2024"));
        View expand = owned.findViewById(R.id.expandDescriptionImage);
        assertTrue(visible(expand));
        expand.performClick();
        // Two clicks toggle the description twice. It must end with wrap_content height.
        expand.performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, owned.findViewById(R.id.photoDescription).getLayoutParams().height);

        // The buy label of the newer card opens the purchase for version 102.
        newer.findViewById(R.id.buyOldVersionLabel).performClick();
        settle();
        PurchaseVersionFragment purchase = (PurchaseVersionFragment) info.getSupportFragmentManager()
                .findFragmentByTag(PurchaseVersionFragment.TAG);
        assertEquals(102, purchase.requireArguments().getLong("EXTRA_LIBRARY_ITEM_ID"));
        purchase.dismiss();
        settle();

        assertEquals("Download 3.54 kB|", texts(owned.findViewById(R.id.cancelDownloadOldVersionLabel)));
        // The download is paused before its first page, so the owned card then offers to resume.
        synchronized (App.getTaskStore().getDownloadJob(101)) {
            owned.findViewById(R.id.cancelDownloadOldVersionLabel).performClick();
            settle();
            info.findViewById(R.id.cancel_button).performClick();
        }
        waitFor(() -> notRunning(101));
        settle();
        // The cards are read again from the container because the views held earlier may have been
        // replaced.
        TextView resume = cards.getChildAt(1).findViewById(R.id.photoDownloadPauseButton);
        assertTrue(visible(resume));
        resume.performClick();
        waitFor(() -> version(101).isDownloaded());
        owned = cards.getChildAt(1);
        // The cover's alpha is 1 once the version is downloaded.
        assertEquals(1f, owned.findViewById(R.id.coverImage).getAlpha(), 0f);
        owned.findViewById(R.id.showOnDeskImageView2).performClick();
        settle();
        assertTrue(version(101).isOnDesk());

        owned.findViewById(R.id.coverImage).performClick();
        assertEquals(ReaderActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        // A long press makes the card show its delete button. The card is read again afterwards.
        owned.findViewById(R.id.coverImage).performLongClick();
        owned = cards.getChildAt(1);
        owned.findViewById(R.id.deleteButton).performClick();
        settle();
        assertTrue(dialogTexts().contains("Are you sure you want to delete this document from the device?"));
        clickInDialog("DELETE");
        waitFor(() -> !version(101).isDownloaded());
        // Deleting the files also takes the version off the desk.
        assertFalse(version(101).isOnDesk());
    }
}

package de.welralia.lookup.ui.search;

import static de.welralia.lookup.ui.annotations.ReaderSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.softproduct.mylbw.model.docinfo.Word;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.view.PdfView;
import stubserver.StubServer;
import unnamed.SearchTargetAdapter;
import unnamed.SearchTargetAdapter.SearchTargetType;
import unnamed.SearchTask;

/**
 * The search dialog of the reader (the open version) and of the library (the desk, the library), its
 * results and history, and the reader's stepping through the hits. Sample data: 101 (owned) has "Kapitel" on
 * pages 3 to 5; 201 (trial pages 1 and 2) has "Hygiene" on page 1 and "Flaechen" on page 3.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchScreenTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The static startServer also logs in and syncs the sample data.
        server = startServer("DEMO-0001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The search dialog the screen's search button opens. */
    private static DialogFragment openSearch(FragmentActivity activity, View button) {
        button.performClick();
        idle(300);
        DialogFragment search =
                (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SearchFragment");
        assertNotNull("search dialog", search);
        return search;
    }

    private static DialogFragment openSearch(ReaderActivity reader) {
        return openSearch(reader, reader.getActionBar().getCustomView().findViewById(R.id.search));
    }

    /** Picks the target, types the text, presses the keyboard's search and waits for the results. */
    private static void search(DialogFragment search, SearchTargetType target, String text) {
        Spinner targets = search.requireView().findViewById(R.id.targetSpinner);
        // The target is picked by its type, so the adapter's order can change.
        targets.setSelection(((SearchTargetAdapter) targets.getAdapter()).indexOf(target));
        layoutDialog(search);
        EditText input = search.requireView().findViewById(R.id.queryInput);
        input.setText(text);
        // This starts the search as the keyboard's search key does.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> App.getSearchService().getCurrentTask().getState() == SearchTask.TaskState.SUCCESS);
        // After the layout, the result rows exist as list children.
        layoutDialog(search);
    }

    private static void layoutDialog(DialogFragment dialog) {
        layout(dialog.requireDialog().getWindow().getDecorView());
    }

    /** A release on the query field at x, in its own coordinates, with the dialog 100 px from the screen's left edge. */
    private static void release(EditText input, float x) {
        int[] at = new int[2];
        input.getLocationOnScreen(at);
        // The event is made at screen coordinates and then moved back by the same offset. For
        // example, with x 250 and the field at (40, 300), it is made at (390, 305) and reaches the
        // field at (250, 5).
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + at[0] + x, at[1] + 5, 0);
        up.offsetLocation(-100 - at[0], -at[1]);
        input.dispatchTouchEvent(up);
    }

    private static String status(DialogFragment search) {
        return ((TextView) search.requireView().findViewById(R.id.statusText)).getText().toString();
    }

    /** The shown rows of a list of the dialog. */
    private static List<String> rows(DialogFragment search, int listId) {
        ListView list = search.requireView().findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only rows that are laid out are children. A missing one is null and fails the
            // instanceof check.
            View row = list.getChildAt(i);
            if (row instanceof TextView) {
                rows.add(((TextView) row).getText().toString());
            }
        }
        return rows;
    }

    private static void clickRow(DialogFragment search, int listId, int position) {
        ListView list = search.requireView().findViewById(listId);
        list.performItemClick(list.getChildAt(position), position, 0);
        idle(300);
    }

    /** The reader's bar of search results: "n of m". */
    private static String position(ReaderActivity reader) {
        return ((TextView) reader.getWindow().getDecorView()
                .findViewById(R.id.action_mode_bar_results_number_text)).getText().toString();
    }

    private static void step(ReaderActivity reader, int buttonId) {
        reader.getWindow().getDecorView().findViewById(buttonId).performClick();
        layout(reader);
        idle(300);
    }

    /** True when the word of the shown page is drawn marked (tinted, not white). */
    private static boolean marked(ReaderActivity reader, int wordIndex) {
        PdfView view = reader.getCurrentFragment().getPdfView();
        Word word = reader.getCurrentFragment().getPageInfo().getWords().get(wordIndex);
        // The view is drawn into a bitmap, and one pixel is sampled at the word's horizontal
        // middle, 2 units below its top.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int pixel = bitmap.getPixel(Math.round(view.toViewX((word.getLeft() + word.getRight()) / 2)),
                Math.round(view.toViewY(word.getTop() + 2)));
        // White has red − blue = 0, so a difference above 40 counts as a tint.
        return Color.red(pixel) - Color.blue(pixel) > 40;
    }

    @Test
    public void theVersionIsSearchedItsHitsSteppedAndMarkedAndTheHistoryAndOnlineSearchWork() {
        ReaderActivity reader = openReader(101);
        DialogFragment search = openSearch(reader);
        layoutDialog(search);
        EditText input = search.requireView().findViewById(R.id.queryInput);
        input.setText("Kapitel");
        // The drawable at index 2 is the right one, the search icon.
        int icon = input.getCompoundDrawables()[2].getBounds().width();
        SearchTask before = App.getSearchService().getCurrentTask();
        // This release lands 2 px left of the icon, so no new search task may start.
        release(input, input.getWidth() - icon - 2);
        assertSame("a tap beside the search icon searches nothing", before, App.getSearchService().getCurrentTask());
        release(input, input.getWidth() - icon / 2f);
        assertNotSame("a tap on the search icon searches", before, App.getSearchService().getCurrentTask());
        search(search, SearchTargetType.VERSION, "Kapitel");

        // The two 3s are the hits and the pages, here one hit on each of pages 3 to 5.
        assertEquals(reader.getString(R.string.results_found, 3, 3), status(search));
        List<String> rows = rows(search, R.id.resultsList);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0),
                rows.get(0).startsWith("Kapitel 1 Beobachten") && rows.get(0).contains("Page 3 (1 hits)"));
        assertTrue(rows.get(2), rows.get(2).contains("Page 5 (1 hits)"));

        clickRow(search, R.id.resultsList, 1);
        layout(reader);
        assertNull(reader.getSupportFragmentManager().findFragmentByTag("SearchFragment"));
        // Row 1 is the hit on page 4, index 3. Pages 3 to 5 are indexes 2 to 4.
        assertEquals(3, reader.getCurrentPageIndex());
        assertEquals("2 of 3", position(reader));
        assertTrue("hit marked", marked(reader, 0));
        assertFalse("other word not marked", marked(reader, 2));

        step(reader, R.id.action_mode_bar_goto_next);
        assertEquals(4, reader.getCurrentPageIndex());
        assertEquals("3 of 3", position(reader));
        // At the last hit, "next" is disabled.
        assertFalse(reader.getWindow().getDecorView().findViewById(R.id.action_mode_bar_goto_next).isEnabled());
        step(reader, R.id.action_mode_bar_goto_previous);
        step(reader, R.id.action_mode_bar_goto_previous);
        assertEquals(2, reader.getCurrentPageIndex());
        assertEquals("1 of 3", position(reader));
        assertTrue("hit marked", marked(reader, 0));

        step(reader, R.id.action_mode_bar_goto_search);
        search = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("SearchFragment");
        layoutDialog(search);
        // "Kapitel" was searched twice but is kept once in the history.
        assertEquals(List.of("Kapitel"), rows(search, R.id.historyList));
        clickRow(search, R.id.historyList, 0);
        waitFor(() -> App.getSearchService().getCurrentTask().getState() == SearchTask.TaskState.SUCCESS);
        layoutDialog(search);
        assertEquals(reader.getString(R.string.results_found, 3, 3), status(search));

        ((EditText) search.requireView().findViewById(R.id.queryInput)).setText("Kapitel 1 & 2?");
        search.requireView().findViewById(R.id.resultsActionOnline).performClick();
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A space becomes %20, '&' becomes %26 and '?' becomes %3F, so the whole text stays one
        // query value.
        assertEquals("https://duckduckgo.com/?q=Kapitel%201%20%26%202%3F", browser.getDataString());
    }

    @Test
    public void theLibrarySearchesTheDeskAndTheLibraryAndOpensAResultWhereTheReaderMayRead() {
        openReader(101);
        App.getDocumentStore().startDownload(201);
        waitFor(() -> App.getDocumentStore().getVersion(201).isDownloaded());
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // The library's search dialog opens from newsButton.
        DialogFragment search = openSearch(library, library.findViewById(R.id.newsButton));

        search(search, SearchTargetType.DESKTOP, "Hygiene");
        assertEquals(library.getString(R.string.results_not_found), status(search));
        assertEquals(View.GONE, search.requireView().findViewById(R.id.resultsList).getVisibility());
        search(search, SearchTargetType.DESKTOP, "Planen");
        assertEquals(library.getString(R.string.results_found, 1, 1), status(search));
        // "Flaechen" is on page 3 of 201, outside its trial pages 1 and 2, and is not found.
        search(search, SearchTargetType.LIBRARY, "Flaechen");
        assertEquals(library.getString(R.string.results_not_found), status(search));
        search(search, SearchTargetType.LIBRARY, "Hygiene");
        assertEquals(library.getString(R.string.results_found, 1, 1), status(search));

        clickRow(search, R.id.resultsList, 0);
        Intent open = shadowOf(library).getNextStartedActivity();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, open).setup().get();
        layout(reader);
        waitFor(() -> reader.getCurrentFragment() != null
                && !reader.getCurrentFragment().getPageInfo().getWords().isEmpty());
        assertEquals(201, reader.getVersion().getVersionId());
        // Index 0 is document page 1 of 201, its first trial page, where "Hygiene" is.
        assertEquals(0, reader.getCurrentPageIndex());
        assertTrue("hit marked", marked(reader, 1));

        // The same result opened again once the search is gone (a new app process) opens its page.
        App.getSearchService().reset();
        ReaderActivity again = Robolectric.buildActivity(ReaderActivity.class, open).setup().get();
        assertEquals(0, again.getCurrentPageIndex());
    }
}

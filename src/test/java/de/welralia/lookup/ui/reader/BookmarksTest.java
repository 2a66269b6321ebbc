package de.welralia.lookup.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.activity.administration.AdministrationSimpleActivity;
import unnamed.AnnotationRepository;

/** The bookmark tab sets and removes a bookmark; the reader's bookmark list jumps to it; the marker shows. */
public class BookmarksTest extends ReaderTestBase {

    @Test
    public void setRemoveListAndJump() throws Exception {
        startServer("DEMO-0001");
        ReaderActivity reader = open(101);
        seekTo(reader, 2);
        View tab = reader.getCurrentFragment().getBookmarkView().findViewById(R.id.icon);
        // The tab toggles: the first tap sets a bookmark, the second removes it, and the third
        // sets it again, so one is left for the list.
        tapOnScreen(tab);
        assertEquals(1, AnnotationRepository.getBookmarks(101).size());
        // The bookmark stores page index 2, where the reader was sought to.
        assertEquals(2, AnnotationRepository.getBookmarks(101).get(0).getPlace().getStartPage());
        tapOnScreen(tab);
        assertTrue(AnnotationRepository.getBookmarks(101).isEmpty());
        tapOnScreen(tab);
        assertEquals(1, AnnotationRepository.getBookmarks(101).size());

        // Moved away from the bookmarked page before the list is opened.
        seekTo(reader, 0);
        reader.getActionBar().getCustomView().findViewById(R.id.menu).performClick();
        reader.getSlidingMenu().findViewById(R.id.menu_bookmarks).performClick();
        Intent request = shadowOf(reader).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(AdministrationSimpleActivity.class, request).setup().get();
        ListView bookmarks = list.findViewById(R.id.bookmarks_list_view);
        layout(bookmarks);
        // The bookmark at page index 2 is listed as "Page 3".
        assertTrue(texts(bookmarks), texts(bookmarks).contains("Page 3|"));
        bookmarks.performItemClick(bookmarks.getChildAt(0), 0, 0);
        assertTrue(list.isFinishing());
        // The list's result is handed back by hand, as Robolectric does not deliver it.
        shadowOf(reader).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        settle(reader);
        assertEquals("1", shownLabel(reader));

        // Reopening shows the same page and the bookmark marker, so both are kept beyond the
        // activity.
        reader.finish();
        reader = open(101);
        assertEquals("1", shownLabel(reader));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.icon_bookmarks).getVisibility());
    }
}

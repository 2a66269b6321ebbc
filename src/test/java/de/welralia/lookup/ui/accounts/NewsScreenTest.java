package de.welralia.lookup.ui.accounts;

import static de.welralia.lookup.ui.accounts.ScreenHelper.dialogMessage;
import static de.welralia.lookup.ui.accounts.ScreenHelper.find;
import static de.welralia.lookup.ui.accounts.ScreenHelper.start;
import static de.welralia.lookup.ui.accounts.ScreenHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.NotificationActivity;
import de.welralia.lookup.ui.fragment.NewsFragment;
import de.welralia.lookup.ui.library.LibraryTestSupport;
import push.PushMessaging;
import unnamed.Notifier;
import unnamed.Preferences;
import unnamed.StubServerFixture;

/**
 * The library's news dialog and badge, the background news sync, and the notifications of news and
 * pushed messages, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public StubServerFixture server = new StubServerFixture(folder);

    /**
     * Robolectric's shadow of this manager lists every notification posted during the test.
     */
    private final NotificationManager notifications =
            (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        // NEWS grants version 101 (document 1, category Care), MORE grants version 201 (document
        // 2, category Hygiene).
        server.write("paks.json", "[{'code':'NEWS','password':'pw','rights':[{'versionId':101,'owner':true}]},"
                + "{'code':'MORE','password':'pw','rights':[{'versionId':201,'owner':true}]}]");
        server.write("categories.json", "[{'id':1,'name':'Care'},{'id':2,'name':'Hygiene'}]");
        server.write("documents.json", "[{'documentId':1,'title':'Care','categoryIds':[1]},"
                + "{'documentId':2,'title':'Hygiene','categoryIds':[2]}]");
        server.write("versions.json", "[{'versionId':101,'documentId':1,'pageCount':1},"
                + "{'versionId':201,'documentId':2,'pageCount':1}]");
        // One item for everybody, one per version and one per category: NEWS shows 1 + 1 + 1 = 3
        // items, and MORE adds its two for 5.
        server.write("news.json", "[{'id':1,'title':'Welcome','date':'2024-05-01'},"
                + "{'id':2,'title':'New in 101','date':'2024-06-01','filterVersion':101},"
                + "{'id':3,'title':'New in 201','date':'2024-07-01','filterVersion':201},"
                + "{'id':4,'title':'Care tips','date':'2024-08-01','filterCategory':'Care'},"
                + "{'id':5,'title':'Hygiene tips','date':'2024-09-01','filterCategory':'Hygiene'}]");
        // A page per item, ids 1 to 5 as in news.json.
        for (int id = 1; id <= 5; id++) {
            server.write("news/" + id + "/index.html", "<p>news " + id + "</p>");
        }
        server.start();
        Preferences.setServerUrl(server.url());
    }

    /** Activates the licence code, then the library, whose start syncs the news in the background. */
    private LibraryActivity openLibraryWith(String code, int feedSize) throws InterruptedException {
        // Signs in past the screen and waits for the active code, so the library's first sync
        // already sees its rights.
        App.getAuthManager().loginPak(code, "pw");
        waitFor(() -> App.getSessionManager().hasActivePak());
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // The feed holds only the items the active codes may see, so its size tells when the sync
        // has finished.
        waitFor(() -> App.getSessionManager().getNewsFeedManager().getNews().size() == feedSize);
        return library;
    }

    private static View actionBarView(LibraryActivity library, int id) {
        return library.getSafeActionBar().getCustomView().findViewById(id);
    }

    private static String badge(LibraryActivity library) {
        TextView badge = (TextView) actionBarView(library, R.id.pakCount);
        // A hidden badge reads as "", so tests can assert that there is no badge.
        return badge.isShown() ? badge.getText().toString() : "";
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads only the rows laid out, which here covers the whole list.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    /** The posted notifications' texts. */
    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // Sorted, so comparisons do not depend on the order of posting.
        Collections.sort(texts);
        return texts;
    }

    /** The screen that a tap on the notification with this text starts. */
    private Intent tap(String text) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
                // The intent inside the notification's PendingIntent, that is, the screen a tap
                // would start.
                return shadowOf(notification.contentIntent).getSavedIntent();
            }
        }
        throw new AssertionError("no notification " + text);
    }

    @Test
    public void newsDialogListsWhatTheReaderMaySeeAndOpensAnItemAsRead() throws Exception {
        LibraryActivity library = openLibraryWith("NEWS", 3);
        assertEquals("3", badge(library));

        actionBarView(library, R.id.pakListSync).performClick();
        // Runs the posted work that adds the news dialog.
        shadowOf(Looper.getMainLooper()).idle();
        NewsFragment news = (NewsFragment) library.getSupportFragmentManager().findFragmentByTag(NewsFragment.TAG);
        RecyclerView list = news.requireView().findViewById(R.id.list);
        assertEquals(List.of("Care tips", "New in 101", "Welcome"), titles(list));

        // Opening an item marks it read, so the badge falls from 3 to 2.
        find(list, "New in 101").performClick();
        assertTrue(news.requireView().findViewById(R.id.web_view).isShown());
        assertEquals("New in 101", ((TextView) news.requireView().findViewById(R.id.title)).getText().toString());
        assertTrue(App.getNewsRepository().getNews().stream().anyMatch(item -> item.getId() == 2 && item.isViewed()));
        assertEquals("2", badge(library));
    }

    @Test
    public void backgroundSyncBringsNewItemsNotifiesAndTheNotificationOpensTheItem() throws Exception {
        LibraryActivity library = openLibraryWith("NEWS", 3);
        // the library's start synced the stale feed in the background: a notification per new item
        waitFor(() -> notificationTexts().size() == 3);
        assertEquals(List.of("Care tips", "New in 101", "Welcome"), notificationTexts());

        // a second code's two items arrive in this run, while the app is open: on the badge
        App.getAuthManager().loginPak("MORE", "pw");
        // 3 items of NEWS plus the 2 of MORE.
        waitFor(() -> "5".equals(badge(library)));
        assertEquals("5", badge(library));

        Activity splash = start(tap("New in 101"));
        // Lets the splash run its queued main-looper work, after which it starts the library.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LibraryActivity opened = (LibraryActivity) start(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        NewsFragment news = (NewsFragment) opened.getSupportFragmentManager().findFragmentByTag(NewsFragment.TAG);
        assertTrue(news.requireView().findViewById(R.id.web_view).isShown());
        assertEquals("New in 101", ((TextView) news.requireView().findViewById(R.id.title)).getText().toString());
    }

    /** Pulling the library down syncs the news: a code activated meanwhile brings its items to the badge. */
    @Test
    public void pullToRefreshBringsTheNewsOfACodeActivatedMeanwhile() throws Exception {
        LibraryActivity library = openLibraryWith("NEWS", 3);
        waitFor(() -> "3".equals(badge(library)));
        // Activated only on the server, so only the pull's sync can bring its items.
        LibraryTestSupport.activateOnServer("MORE", "pw");

        LibraryTestSupport.pull(library.findViewById(R.id.refreshLayout));
        waitFor(() -> "5".equals(badge(library)));
        assertEquals("5", badge(library));
    }

    @Test
    public void pushedMessageNotificationOpensNotificationActivity() throws Exception {
        // Asserted without waiting: the notification is posted during send.
        PushMessaging.send(Map.of("type", Notifier.TYPE_MESSAGE, "message", "Group meets at 5"));
        assertEquals(List.of("Group meets at 5"), notificationTexts());

        Intent intent = tap("Group meets at 5");
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = start(intent);
        assertEquals("Group meets at 5", dialogMessage());
        ScreenHelper.closeDialog();
        // Closing the message dialog ends the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newsWithoutAccessShowNoBadgeAndTellWhy() throws Exception {
        // No code is active in this test.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // the one item for everybody is synced, but counts for no badge without a code to read it
        waitFor(() -> App.getSessionManager().getNewsFeedManager().getNews().size() == 1);
        assertEquals("", badge(library));
        actionBarView(library, R.id.pakListSync).performClick();
        assertEquals(library.getString(R.string.news_needs_activation_code), dialogMessage());
        // No news dialog is opened at all.
        assertEquals(null, library.getSupportFragmentManager().findFragmentByTag(NewsFragment.TAG));
    }
}

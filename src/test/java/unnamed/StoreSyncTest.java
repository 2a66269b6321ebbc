package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.softproduct.mylbw.model.Category;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.ReadRightNotification;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The document store against the server replacement: a sync holds what the account may read and
 * no more; the user's category rules.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private DocumentStore store;

    @Before
    public void setUp() throws Exception {
        Path data = folder.newFolder("data").toPath();
        // PAK1: owns version 11, a trial of 12, an ended right on 13; version 14 is someone else's.
        write(data.resolve("paks.json"), "[{\"code\":\"PAK1\",\"rights\":["
                + "{\"versionId\":11,\"owner\":true},"
                + "{\"versionId\":12,\"owner\":false},"
                + "{\"versionId\":13,\"owner\":true,\"endDate\":\"2020-01-31\"}]}]");
        // Document 1 is in category 5. Document 4, which the account cannot read, is the only one
        // in category 6.
        write(data.resolve("documents.json"), "["
                + "{\"documentId\":1,\"title\":\"Owned\",\"documentType\":1,\"categoryIds\":[5]},"
                + "{\"documentId\":2,\"title\":\"Trial\",\"documentType\":1},"
                + "{\"documentId\":3,\"title\":\"Ended\",\"documentType\":1},"
                + "{\"documentId\":4,\"title\":\"Other\",\"documentType\":1,\"categoryIds\":[6]}]");
        write(data.resolve("versions.json"), "["
                + "{\"versionId\":11,\"documentId\":1,\"pageCount\":3},"
                + "{\"versionId\":12,\"documentId\":2,\"pageCount\":6,\"trialPages\":[0,2]},"
                + "{\"versionId\":13,\"documentId\":3,\"pageCount\":2},"
                + "{\"versionId\":14,\"documentId\":4,\"pageCount\":2}]");
        // The server offers both categories. Only Law, used by a readable document, should remain.
        write(data.resolve("categories.json"), "[{\"id\":5,\"name\":\"Law\"},{\"id\":6,\"name\":\"Secret\"}]");
        server = new StubServer(data);
        Preferences.setServerUrl(server.start());
        App.getApiClient().loginPak("PAK1", null);

        store = App.getDocumentStore();
        // The callback's ApiException, null on success.
        final ApiException[] result = new ApiException[1];
        final boolean[] done = {false};
        store.update(true, e -> {
            result[0] = e;
            done[0] = true;
        });
        long end = System.currentTimeMillis() + 20000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("sync finished", done[0]);
        // The sync must also succeed, not just finish.
        assertNull(result[0]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void syncHoldsWhatTheAccountMayReadAndNoMore() {
        List<Long> documentIds = new ArrayList<>();
        for (Document document : store.getAllDocuments()) {
            documentIds.add(document.getDocumentId());
        }
        // The ended version's document 3 stays in the store, while 4 is left out.
        assertEquals(Arrays.asList(1L, 2L, 3L), documentIds);
        assertNull(store.getDocument(4));
        assertNull(store.getVersion(14));

        assertTrue(store.getVersion(11).isOwner());
        Version trial = store.getVersion(12);
        assertFalse(trial.isOwner());
        assertTrue(trial.isTrialReading());
        assertEquals(Arrays.asList(0, 2), store.getTrialPages(12));
        // findTrialPage gives the position in the trial list: page 2 is at position 1 of [0,2]. A
        // page not in the list gives a negative value.
        assertEquals(1, store.findTrialPage(12, 2));
        assertTrue(store.findTrialPage(12, 1) < 0);
        Version ended = store.getVersion(13);
        // The ended right reads as neither owner nor trial, although the server sends owner true.
        assertFalse(ended.isOwner());
        assertFalse(ended.isTrialReading());

        List<Category> categories = store.getCategories();
        // Category 6 is dropped with document 4, the only document using it.
        assertEquals(1, categories.size());
        assertEquals("Law", categories.get(0).getName());
        assertTrue(store.hasCategories(1));

        List<ReadRightNotification> notifications = store.getReadRightNotifications();
        // One notification, for document 3, whose right ended. Its end date reads as null.
        assertEquals(1, notifications.size());
        assertEquals(3, notifications.get(0).getDocumentId());
        assertNull(notifications.get(0).getReadRightEndDate());
    }

    @Test
    public void categoryNamesAreUnique() {
        assertNotNull(store.createCategory("Notes"));
        // Names are compared without case, and the synced Law counts too.
        assertNull(store.createCategory("notes"));
        assertNull(store.createCategory("Law"));
    }

    @Test
    public void renameKeepsNamesUnique() {
        Category notes = store.createCategory("Notes");
        Category work = store.createCategory("Work");
        assertTrue(store.renameCategory(notes, "Reading"));
        // Renaming to another category's name, differing only in case, is refused and leaves Work
        // unchanged.
        assertFalse(store.renameCategory(work, "reading"));
        List<String> names = new ArrayList<>();
        for (Category category : store.getCategories()) {
            names.add(category.getName());
        }
        assertEquals(Arrays.asList("Law", "Reading", "Work"), names);
    }

    @Test
    public void deleteUnassignsTheCategory() {
        Category notes = store.createCategory("Notes");
        store.addCategory(notes, 1);
        store.addCategory(notes, 2);
        assertTrue(store.hasCategories(2));

        // Deleting removes the category from both documents. Document 1 keeps Law.
        store.deleteCategory(notes);
        assertFalse(store.hasCategories(2));
        assertEquals(1, store.getDocumentCategories(1).size());
        // A null category lists the documents without any category, and document 2 is now the
        // first of these.
        assertEquals(2, store.getDocumentsByCategory(null).get(0).getDocumentId());
        assertTrue(store.getDocumentsByCategory(notes.getId()).isEmpty());
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.softproduct.mylbw.model.Annotation.AnnotationColor;
import com.softproduct.mylbw.model.Annotation.AnnotationType;
import com.softproduct.mylbw.model.AnnotationContent.ContentType;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;
import de.welralia.lookup.service.FcmRegistrationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import push.PushMessaging;

/**
 * Annotations and annotation groups against the server replacement: two readers on two devices (each its
 * own store, sync and groups), anna the master of a group, bert a reader she shares it with.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationGroupsTest {

    private static final long VERSION = 11;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Not a rule in this class: setUp fills the fixture and starts it explicitly.
     */
    private final StubServerFixture server = new StubServerFixture(folder);

    private Device anna;
    private Device bert;

    /** One reader's device: its server client, store, sync and groups; the group events it hears. */
    private final class Device {
        final ApiClient client;
        final AnnotationStore store;
        final AnnotationSync sync;
        final GroupManager groups;
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        Device(String login) throws Exception {
            // Each reader gets a distinct device id.
            client = server.client("device-" + login);
            // The password follows the login + "-pass" pattern used in readers.json.
            client.loginReader(login, login + "-pass");
            Context context = RuntimeEnvironment.getApplication();
            // Each reader has its own database name and folder, so the two stores never share
            // rows.
            store = new AnnotationStore(context, login + ".db", folder.newFolder("store-" + login));
            sync = new AnnotationSync(() -> store, () -> client, () -> login);
            // A copy-on-write list lets listeners be notified while the list is being changed.
            List<ReadRightsListener> listeners = new CopyOnWriteArrayList<>();
            listeners.add(new EventRecorder(events));
            // Every dependency is a supplier over this device's own instances, so one device's
            // actions never reach the other's store or client.
            groups = new GroupManager(() -> store, () -> client, () -> sync, () -> listeners, Notifier::new);
        }

        String await(String prefix) throws InterruptedException {
            return AnnotationGroupsTest.await(events, prefix);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The empty third argument means version 11 has no trial pages.
        server.version(VERSION, 3, "[]");
        server.write("readers.json", "[{'login':'anna','password':'anna-pass','name':'Anna','activated':true},"
                + "{'login':'bert','password':'bert-pass','name':'Bert','activated':true}]");
        // g-old has an end date in the past and contains annotation a-old. Only
        // anExpiredGroupRightIsReported uses them.
        server.write("groups.json", "[{'uuid':'g-old','name':'Old course','master':'anna','members':['bert'],"
                + "'shared':true,'shareKey':'old-key','endDate':'2000-01-31'}]");
        server.write("annotations.json", "[{'uuid':'a-old','versionId':11,'groupUuid':'g-old','type':'Mark',"
                + "'color':'Green','startPage':0,'startWord':0,'endPage':0,'endWord':1,'annotatedText':'old',"
                + "'updateTime':1,'owner':'anna'}]");
        server.start();
        anna = new Device("anna");
        bert = new Device("bert");
    }

    @After
    public void tearDown() {
        anna.store.close();
        bert.store.close();
    }

    @Test
    public void annotationOfASharedGroupReachesAMemberAfterSync() throws Exception {
        Group group = sharedGroupWithBert();
        AnnotationEntry entry = annotation(group);
        anna.store.insert(entry);
        anna.store.addAttachment(entry, ContentType.Text, "see chapter 2", null);

        // Order matters: anna uploads first, then bert downloads what she sent.
        anna.sync.sync();
        bert.sync.sync();

        AnnotationEntry received = bert.store.getAnnotation(entry.getUuid());
        assertNotNull(received);
        assertEquals("anna", received.getOwner());
        // An annotation owned by another reader arrives read-only.
        assertFalse(received.isEditable());
        assertEquals(Collections.singletonList(group.getUuid()), received.getGroups());
        assertEquals(AnnotationType.Mark, received.getAnnotation().getType());
        assertEquals("two words", received.getPlace().getAnnotatedText());
        assertEquals("see chapter 2", received.getAttachmentsOfType(ContentType.Text).get(0).getContent().getNote());
        assertEquals(AnnotationColor.Yellow, received.getAnnotation().getColor());
    }

    @Test
    public void deletionReachesAMemberAfterSync() throws Exception {
        Group group = sharedGroupWithBert();
        AnnotationEntry entry = annotation(group);
        anna.store.insert(entry);
        anna.sync.sync();
        bert.sync.sync();
        assertNotNull(bert.store.getAnnotation(entry.getUuid()));

        anna.store.delete(entry);
        anna.sync.sync();
        bert.sync.sync();

        assertNull(bert.store.getAnnotation(entry.getUuid()));
    }

    @Test
    public void shareLinkLetsAnotherReaderSubscribe() throws Exception {
        Group group = new Group();
        group.setName("Course");
        anna.groups.createGroup(group);
        anna.groups.shareGroup(group, "Anna's course");
        // The share event carries the link after its prefix.
        String link = anna.await("shareCreated ").substring("shareCreated ".length());

        bert.groups.subscribeGroup(link);
        bert.await("groupLoaded");

        Group joined = bert.groups.findGroupByUuid(group.getUuid());
        assertNotNull(joined);
        assertFalse(joined.isMaster());
        assertEquals("Anna's course", joined.getShareName());
        bert.groups.refreshGroup(group.getUuid());
        assertEquals("rightsValid " + group.getUuid(), bert.await("rights"));
    }

    @Test
    public void leavingAGroupRemovesAccess() throws Exception {
        Group group = sharedGroupWithBert();
        AnnotationEntry before = annotation(group);
        anna.store.insert(before);
        anna.sync.sync();
        bert.sync.sync();
        assertNotNull(bert.store.getAnnotation(before.getUuid()));

        // Clearing the events makes sure the groupLoaded awaited next comes from leaveGroup, not
        // from an earlier load.
        bert.events.clear();
        bert.groups.leaveGroup(group.getUuid());
        bert.await("groupLoaded");
        AnnotationEntry after = annotation(group);
        anna.store.insert(after);
        anna.sync.sync();
        bert.sync.sync();

        assertNull(bert.groups.findGroupByUuid(group.getUuid()));
        assertNull(bert.store.getAnnotation(before.getUuid()));
        assertNull(bert.store.getAnnotation(after.getUuid()));
        // After leaving, the server no longer grants bert the group.
        assertEquals("annotation.group.not.found",
                StubServerFixture.code(() -> bert.client.getGroupRights(group.getUuid())));
    }

    /** Through the app's own wiring: LoginStore's group calls and its read-rights listeners. */
    @Test
    public void anExpiredGroupRightIsReported() throws Exception {
        // The app's shared client reads its server from Preferences, so it is pointed at the
        // fixture first.
        Preferences.setServerUrl(serverUrl());
        App.getApiClient().loginReader("bert", "bert-pass");
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        EventRecorder recorder = new EventRecorder(events);
        App.getLoginStore().addRightsListener(recorder);
        try {
            App.getLoginStore().syncGroups();
            await(events, "groupLoaded");
            assertNotNull(App.getLoginStore().findGroupByUuid("g-old"));

            App.getLoginStore().refreshGroup("g-old");

            assertEquals("rightsExpired g-old", await(events, "rights"));
            // The sync after the expiry report removes the expired group's annotation from the
            // app's repository.
            App.getTaskStore().getAnnotationSync().sync();
            assertNull(AnnotationRepository.getAnnotation("a-old"));
        } finally {
            App.getLoginStore().removeRightsListener(recorder);
        }
    }

    @Test
    public void aPushedSubscriptionRequestWaitsForAListener() {
        Map<String, String> data = new HashMap<>();
        data.put("type", Notifier.TYPE_SUBSCRIPTION);
        data.put("senderName", "Anna");
        data.put("senderCode", "http://example.org/group/old-key");
        data.put("subject", "Course");
        // No notifier listener exists yet, so the request must be kept pending.
        PushMessaging.send(data);
        assertTrue(App.getNotifier().hasPending());

        StringBuilder heard = new StringBuilder();
        // Adding a listener delivers the pending request straight away. The assertions below run
        // with no wait.
        App.getNotifier().addListener(new AnnotationGroupListener() {
            @Override
            public void onGroupMessage(String message) {
            }

            @Override
            public void onSubscriptionRequested(String senderName, String senderCode, String subject) {
                heard.append(senderName).append(' ').append(senderCode).append(' ').append(subject);
            }

            @Override
            public boolean isSubscriptionDialogShown() {
                return false;
            }

            @Override
            public void onSubscriptionFailed(String message) {
            }
        });

        assertEquals("Anna http://example.org/group/old-key Course", heard.toString());
        assertFalse(App.getNotifier().hasPending());
    }

    @Test
    public void thePushTokenIsRegisteredOnce() throws Exception {
        Preferences.setServerUrl(serverUrl());
        // Blocks for at most 10 s until registration has finished.
        FcmRegistrationService.register(RuntimeEnvironment.getApplication()).get(10, TimeUnit.SECONDS);
        assertTrue(Preferences.isFcmRegistered());
    }

    @Test
    public void attachmentFilesAreStoredWithTheAnnotation() throws Exception {
        AnnotationEntry entry = annotation(new Group());
        entry.setGroups(Collections.emptyList());
        anna.store.insert(entry);
        File picked = folder.newFile("tmp.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        AnnotationEntry.AnnotationAttachment image = anna.store.createAttachment(entry, ContentType.Image, null,
                null, false);
        image.setFile(picked);
        anna.store.saveAttachment(entry, image);
        // The picked file is deleted after saving, yet the stored attachment must still hold its 3
        // bytes.
        picked.delete();
        entry.getPlace().setEndWord(7);
        anna.store.updatePlace(entry.getPlace());

        AnnotationEntry stored = anna.store.getAnnotation(entry.getUuid());
        assertEquals(7, stored.getPlace().getEndWord());
        assertEquals(3, stored.getAttachmentsOfType(ContentType.Image).get(0).getFile().length());
        assertEquals(2, anna.store.getStartPage(entry.getUuid()));
        assertEquals(Collections.singletonList(1), anna.store.getAnnotatedPages(VERSION));
    }

    // ---- helpers ----

    private String serverUrl() {
        // anna's client was built by the fixture, so its base URL is the running server.
        return anna.client.getBaseUrl();
    }

    /** anna's group, shared; bert has subscribed by its link. */
    private Group sharedGroupWithBert() throws Exception {
        Group group = new Group();
        group.setName("Course");
        anna.groups.createGroup(group);
        anna.groups.shareGroup(group, "Course");
        String link = anna.await("shareCreated ").substring("shareCreated ".length());
        bert.groups.subscribe(link);
        return group;
    }

    /**
     * Builds a new entry on version 11, page 1, words 2 to 3, in the given group only. The sync
     * tests compare against these values.
     */
    private static AnnotationEntry annotation(Group group) {
        AnnotationEntry entry = new AnnotationEntry();
        entry.getPlace().setVersionId(VERSION);
        entry.getPlace().setStartPage(1);
        entry.getPlace().setEndPage(1);
        entry.getPlace().setStartWord(2);
        entry.getPlace().setEndWord(3);
        entry.getPlace().setAnnotatedText("two words");
        entry.getAnnotation().setType(AnnotationType.Mark);
        entry.getAnnotation().setColor(AnnotationColor.Yellow);
        entry.setGroups(Collections.singletonList(group.getUuid()));
        return entry;
    }

    /**
     * Skips events that do not start with the prefix and returns the first that does. Polls every
     * 100 ms and fails after 10 s.
     */
    private static String await(BlockingQueue<String> events, String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            String event = events.poll(100, TimeUnit.MILLISECONDS);
            if (event != null && event.startsWith(prefix)) {
                return event;
            }
        }
        throw new AssertionError("no event " + prefix);
    }

    /**
     * Turns each callback into "name argument" text that await matches by prefix. shareCreated
     * ends in a space so that substring() yields just the URL.
     */
    private static final class EventRecorder implements ReadRightsListener {
        private final BlockingQueue<String> events;

        EventRecorder(BlockingQueue<String> events) {
            this.events = events;
        }

        @Override
        public void onRightsValid(String groupUuid) {
            events.add("rightsValid " + groupUuid);
        }

        @Override
        public void onRightsExpired(String groupUuid) {
            events.add("rightsExpired " + groupUuid);
        }

        @Override
        public void onRightsRemoved(String groupUuid) {
            events.add("rightsRemoved " + groupUuid);
        }

        @Override
        public void onRightsCheckFailed(String groupUuid, ApiException exception) {
            events.add("rightsCheckFailed " + groupUuid + " " + exception.getMessage());
        }

        @Override
        public void onShareCreated(String groupUuid, String url) {
            events.add("shareCreated " + url);
        }

        @Override
        public void onShareFailed(String groupUuid, ApiException exception) {
            events.add("shareFailed " + exception.getMessage());
        }

        @Override
        public void onGroupLoaded() {
            events.add("groupLoaded");
        }

        @Override
        public void onLoadFailed(ApiException exception) {
            events.add("loadFailed " + exception.getMessage());
        }

        @Override
        public void onRemoteError(String groupUuid, ApiException exception) {
            events.add("remoteError " + exception.getMessage());
        }
    }
}

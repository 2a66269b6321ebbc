package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.softproduct.mylbw.api.impl.dto.GadgetNameAndMac;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.model.Pak;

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
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The account services against the server replacement: reader login, registration, PAK
 * activation, the device limit and concurrent-reading slots. Each rule is the server's; the
 * services pass its answer on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Must equal the versionId in versions.json and in the rights of the VALID and SLOT paks.
     * Otherwise the reading-slot tests ask for a version the server does not know.
     */
    private static final long VERSION = 11;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private ApiClient otherDevice;
    private final List<String> events = new ArrayList<>();
    private final List<List<GadgetNameAndMac>> gadgetLists = new ArrayList<>();
    private AccountEvents.AccountListener listener;

    @Before
    public void setUp() throws Exception {
        Path data = folder.newFolder("data").toPath();
        // Single quotes keep the JSON readable inside Java strings. write() turns every one into a
        // double quote, so no value here may contain an apostrophe.
        write(data.resolve("readers.json"), "[{'login':'anna@example.org','password':'secret',"
                + "'email':'anna@example.org','name':'Anna','activated':true,'readerId':7}]");
        // Each pak triggers one refusal or limit. EXPIRED has a past date, BOUND belongs to
        // another reader, ONEDEVICE allows one device, and SLOT allows two devices but only one
        // concurrent reader.
        write(data.resolve("paks.json"), "["
                + "{'code':'VALID','rights':[{'versionId':11,'owner':true}]},"
                + "{'code':'BLOCKED','blocked':true},"
                + "{'code':'EXPIRED','expires':'2000-01-01'},"
                + "{'code':'BOUND','reader':'bob@example.org'},"
                + "{'code':'ONEDEVICE','password':'pw','maxDevices':1},"
                + "{'code':'SLOT','maxDevices':2,'concurrentSlots':1,'rights':[{'versionId':11,'owner':true}]}]");
        write(data.resolve("documents.json"), "[{'documentId':1,'title':'Doc','documentType':1}]");
        write(data.resolve("versions.json"), "[{'versionId':11,'documentId':1,'pageCount':2}]");
        server = new StubServer(data);
        String url = server.start();
        Preferences.setServerUrl(url);
        // A second client with its own device id and folder, so the server counts it as a separate
        // device. The device-list test expects this id back from getIfv().
        otherDevice = new ApiClient(url, "device-b", folder.newFolder("device-b"));
        otherDevice.setDeviceInfo("Other", "14", "phone", "android");

        listener = new AccountEvents.AccountListener() {
            @Override
            public void onPakSynced(Pak pak, boolean silent) {
                events.add("synced " + pak.getLogin());
            }

            @Override
            public void onPakError(Pak pak, String errorCode) {
                events.add("error " + pak.getLogin() + "/" + pak.getPassword() + " " + errorCode);
            }

            @Override
            public void showPakListDialog(String login, List<GadgetNameAndMac> gadgets) {
                gadgetLists.add(gadgets);
                events.add("devices " + login + " " + gadgets.size());
            }

            @Override
            public void onReaderLoggedIn() {
                events.add("reader in");
            }

            @Override
            public void onReaderLoginError(ApiException error, ReaderLoginDTO credential) {
                events.add("reader error " + error.getMessage());
            }

            @Override
            public void onRegistrationError(ApiException error) {
                events.add("registration error " + error.getMessage());
            }
        };
        // The auth manager is the app's shared instance. tearDown removes this listener so later
        // tests do not record into this test's events.
        App.getAuthManager().addListener(listener);
    }

    @After
    public void tearDown() {
        App.getAuthManager().removeListener(listener);
        server.stop();
    }

    @Test
    public void readerLoginWithTheRightPassword() {
        App.getAuthManager().login("anna@example.org", "secret");
        waitForEvent("reader in");

        assertTrue(App.getReaderAccount().isActive());
        assertEquals("Anna", App.getReaderAccount().getUserName());
        assertEquals("anna@example.org", App.getLoginStore().getUserName());
    }

    @Test
    public void readerLoginWithAWrongPasswordIsRefused() {
        App.getAuthManager().login("anna@example.org", "wrong");
        waitForEvent("reader error reader.login.failed");

        assertFalse(App.getReaderAccount().isActive());
        assertEquals("reader.login.failed", App.getLoginStore().getErrorCode());
    }

    @Test
    public void registrationOfAnExistingLoginIsRefused() {
        App.getAuthManager().register("anna@example.org", "another");
        waitForEvent("registration error reader.login.already.exists");
    }

    @Test
    public void validPakIsActivated() {
        App.getAuthManager().loginPak("VALID", null);
        waitForEvent("synced VALID");

        List<Pak> paks = App.getDocumentStore().getPaks();
        assertEquals(1, paks.size());
        assertTrue(paks.get(0).isActivated());
        assertEquals("[VALID]", App.getUserStore().getPakIds().toString());
    }

    @Test
    public void blockedPakIsRefused() {
        App.getAuthManager().loginPak("BLOCKED", null);
        // The listener concatenates the password, so a null password shows up as "null" in the
        // expected event.
        waitForEvent("error BLOCKED/null pak.is.blocked");
        assertTrue(App.getDocumentStore().getPaks().isEmpty());
    }

    @Test
    public void expiredPakIsRefused() {
        App.getAuthManager().loginPak("EXPIRED", null);
        waitForEvent("error EXPIRED/null actually.date.problem.for.readrights");
        assertTrue(App.getDocumentStore().getPaks().isEmpty());
    }

    @Test
    public void pakBoundToAnotherReaderIsRefused() {
        App.getAuthManager().loginPak("BOUND", null);
        waitForEvent("error BOUND/null pak.is.bound.to.other.reader.account");
        assertTrue(App.getDocumentStore().getPaks().isEmpty());
    }

    @Test
    public void deviceLimitLeadsToTheDeviceListAndRemovingADeviceFreesAPlace() throws Exception {
        // The other device takes the only place first, so this device's login runs into the limit.
        otherDevice.loginPak("ONEDEVICE", "pw");

        App.getAuthManager().loginPak("ONEDEVICE", "pw");
        waitForEvent("error ONEDEVICE/pw limit.of.mac.was.exceeded");

        App.getAuthManager().loadPakGadgets("ONEDEVICE", "pw");
        waitForEvent("devices ONEDEVICE 1");
        assertEquals("device-b", gadgetLists.get(0).get(0).getIfv());

        App.getAuthManager().removePakGadget("ONEDEVICE", "pw", "device-b");
        // The disassociation is pending until the server has answered. Once the reloaded list
        // shows 0 devices, the action is gone.
        assertNotNull(App.getAuthManager().findAction(
                AccountEvents.Credential.CredentialAction.DISASSOCIATION, "device-b"));
        waitForEvent("devices ONEDEVICE 0");
        assertNull(App.getAuthManager().findAction(
                AccountEvents.Credential.CredentialAction.DISASSOCIATION, "device-b"));

        App.getAuthManager().loginPak("ONEDEVICE", "pw");
        waitForEvent("synced ONEDEVICE");
    }

    @Test
    public void secondReaderOfAOneSlotPakIsRefusedUntilTheFirstReleases() throws Exception {
        // The other device holds the single concurrent slot before this device asks for one.
        otherDevice.loginPak("SLOT", null);
        otherDevice.takeReadingSlot(VERSION);
        App.getAuthManager().loginPak("SLOT", null);
        waitForEvent("synced SLOT");

        Reading reading = new Reading();
        App.getReadingManager().startReading(VERSION, reading);
        waitFor(() -> reading.refused != null);
        assertEquals("no.concurrent.slot", reading.refused.getMessage());

        otherDevice.releaseReadingSlot(VERSION);
        // The same Reading is reused. Its refused field stays set from the first attempt, so the
        // wait below checks slotEnd instead.
        App.getReadingManager().startReading(VERSION, reading);
        waitFor(() -> reading.slotEnd != null);
    }

    @Test
    public void secondReaderOfAOneSlotPakIsRefusedUntilTheFirstIsTerminated() throws Exception {
        otherDevice.loginPak("SLOT", null);
        App.getAuthManager().loginPak("SLOT", null);
        waitForEvent("synced SLOT");
        Reading reading = new Reading();
        App.getReadingManager().startReading(VERSION, reading);
        waitFor(() -> reading.slotEnd != null);

        // While this device holds the slot, a direct request from the other device is refused.
        assertEquals("no.concurrent.slot", codeOf(() -> otherDevice.takeReadingSlot(VERSION)));

        App.getReadingManager().terminateReading();
        waitFor(() -> reading.ended);
        assertTrue(otherDevice.takeReadingSlot(VERSION).optBoolean("held"));
    }

    private static class Reading implements ReadingManager.ReadingListener {
        /**
         * Set by the listener callbacks and read by the waitFor polling loop.
         */
        volatile Long slotEnd;
        volatile ApiException refused;
        volatile boolean ended;

        @Override
        public void onReadingStarted(long versionId, Long slotEnd) {
            this.slotEnd = slotEnd;
        }

        @Override
        public void onReadingRefused(long versionId, ApiException e) {
            refused = e;
        }

        @Override
        public void onReadingEnded(long versionId) {
            ended = true;
        }
    }

    private interface ServerCall {
        void run() throws ApiException;
    }

    /**
     * Returns null if the call succeeds, otherwise the exception message, which carries the
     * server's error code.
     */
    private static String codeOf(ServerCall call) {
        try {
            call.run();
            return null;
        } catch (ApiException e) {
            return e.getMessage();
        }
    }

    private void waitForEvent(String event) {
        waitFor(() -> events.contains(event));
    }

    /**
     * Idles the Robolectric main looper on each round so callbacks posted there run. Fails after
     * 20 s and lists the events seen so far.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; events: " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void write(Path file, String json) throws Exception {
        Files.write(file, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }
}

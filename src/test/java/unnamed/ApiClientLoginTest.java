package unnamed;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * Sign-in rules of the server, through the client.
 */
public class ApiClientLoginTest {

    private final TemporaryFolder folder = new TemporaryFolder();
    private final StubServerFixture server = new StubServerFixture(folder);

    /**
     * The folder is the outer rule, so it exists before the fixture, which writes into it, starts,
     * and it outlives the fixture.
     */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(folder).around(server);

    /**
     * Writes the same readers and paks and starts the server. It may run only once per test, since
     * any second client must come from server.client().
     */
    private ApiClient start() throws Exception {
        server.write("readers.json", "[{'login':'anna','password':'secret','activated':true,'name':'Anna'}]");
        server.write("paks.json", "["
                + "{'code':'BLOCKED','blocked':true},"
                + "{'code':'EXPIRED','expires':'2001-01-31'},"
                + "{'code':'BOUND','reader':'other'},"
                + "{'code':'ONE','maxDevices':1}]");
        server.start();
        return server.client("device-1");
    }

    // ---- reader account ----

    @Test
    public void readerLoginWithRightPassword() throws Exception {
        JSONObject reader = start().loginReader("anna", "secret");
        assertEquals("anna", reader.getString("login"));
        assertEquals("Anna", reader.getString("userName"));
    }

    @Test
    public void readerLoginWithWrongPasswordIsRefused() throws Exception {
        ApiClient client = start();
        assertEquals("reader.login.failed", StubServerFixture.code(() -> client.loginReader("anna", "wrong")));
    }

    // ---- PAK ----

    @Test
    public void blockedPakIsRefused() throws Exception {
        ApiClient client = start();
        assertEquals("pak.is.blocked", StubServerFixture.code(() -> client.loginPak("BLOCKED", null)));
    }

    @Test
    public void expiredPakIsRefused() throws Exception {
        ApiClient client = start();
        assertEquals("actually.date.problem.for.readrights",
                StubServerFixture.code(() -> client.loginPak("EXPIRED", null)));
    }

    @Test
    public void pakBoundToAnotherReaderIsRefused() throws Exception {
        ApiClient client = start();
        // The bound pak is refused only because a reader other than its owner is signed in.
        client.loginReader("anna", "secret");
        assertEquals("pak.is.bound.to.other.reader.account",
                StubServerFixture.code(() -> client.loginPak("BOUND", null)));
    }

    @Test
    public void pakBeyondItsDeviceLimitIsRefused() throws Exception {
        // The first device takes the only place the pak allows.
        start().loginPak("ONE", null);
        // A different device id counts as a new device for the same pak.
        ApiClient second = server.client("device-2");
        assertEquals("limit.of.mac.was.exceeded", StubServerFixture.code(() -> second.loginPak("ONE", null)));
    }
}

package de.welralia.lookup.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.ReaderActivity;
import unnamed.ApiClient;
import unnamed.StubServerFixture;

/**
 * Opening takes the PAK's only reading slot (lease 1 minute); the countdown shows; pause, cancel and
 * terminate end the reading and give the slot back; at the lease's end the terminating dialog ends the session.
 * A slot another device holds is refused.
 */
public class ConcurrentReadingTest extends ReaderTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ApiClient otherDevice;

    @Before
    public void setUp() throws Exception {
        // One data folder per test, so the slot state from one test cannot carry over into the
        // next.
        startServer(writeData(folder.newFolder("data").toPath(), true, "[]", 1, 1, "[]", "[]"), "P-1", null);
        // A second client with its own name and folder acts as another device on the same PAK.
        otherDevice = new ApiClient(url, "other", folder.newFolder("other"));
        otherDevice.setDeviceInfo("Other", "14", "phone", "android");
        otherDevice.loginPak("P-1", null);
    }

    @Test
    public void countdownPauseCancelTerminateAndLeaseEnd() throws Exception {
        // Each round ends the reading in a different way: 0 rejects, 1 cancels the dialog, 2
        // terminates, and 3 lets the lease run out.
        for (int action = 0; action < 4; action++) {
            ReaderActivity reader = open(7);
            // While this reader holds the only slot, the other device gets "no.concurrent.slot".
            assertEquals("no.concurrent.slot", StubServerFixture.code(() -> otherDevice.takeReadingSlot(7)));
            DialogFragment countdown = (DialogFragment) reader.getSupportFragmentManager()
                    .findFragmentByTag("CountdownDialogFragment");
            String text = texts(countdown.requireView());
            // With a 1 minute lease the countdown reads 0:00 to 0:59; the '|' comes from texts().
            assertTrue(text, text.matches("Your reading time ends in 0:[0-5]\\d\\.\\|.*"));
            if (action == 0) {
                countdown.requireView().findViewById(R.id.rejectReadingButton).performClick();
            } else if (action == 1) {
                countdown.requireDialog().cancel();
            } else if (action == 2) {
                countdown.requireView().findViewById(R.id.terminationButton).performClick();
            } else {
                // 70 s covers the 60 s lease plus time to spare.
                waitFor(() -> !countdown.isAdded(), 70_000);
                assertTrue(dialogTexts(), dialogTexts().contains("Your reading time is over."));
                clickDialogButton("OK");
            }
            waitFor(reader::isFinishing);
            assertTrue(reader.isFinishing());
            // A null code means the slot was free again; it is released at once, so the next round
            // can take it.
            assertNull(StubServerFixture.code(() -> otherDevice.takeReadingSlot(7)));
            otherDevice.releaseReadingSlot(7);
        }
    }

    @Test
    public void slotHeldElsewhereIsRefused() throws Exception {
        // The other device holds the slot before this reader asks for it.
        otherDevice.takeReadingSlot(7);
        ReaderActivity reader = open(7);
        assertTrue(dialogTexts(), dialogTexts().contains("All reading places are in use."));
        clickDialogButton("OK");
        assertTrue(reader.isFinishing());
    }
}

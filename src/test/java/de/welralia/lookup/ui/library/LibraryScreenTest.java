package de.welralia.lookup.ui.library;

import static de.welralia.lookup.ui.library.LibraryTestSupport.*;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.welralia.lookup.ui.activity.LibraryActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreenTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer("DEMO-0001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void explore() {
        LibraryActivity library = launch();
        for (View row : rows(library)) {
            System.out.println("ROW " + texts(row));
        }
    }
}

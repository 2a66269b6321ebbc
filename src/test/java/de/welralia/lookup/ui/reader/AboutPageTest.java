package de.welralia.lookup.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.LocalHtmlActivity;

/**
 * The user settings' legal entry opens the about page, which shows the HTML file the library's session
 * downloaded from the server.
 */
public class AboutPageTest extends ReaderTestBase {

    @Test
    public void aboutPageFromDownloadedFile() throws Exception {
        startServer("DEMO-0001");
        // Built directly rather than through the splash; the PAK is already active from
        // startServer.
        library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        File about = App.getApiClient().getFileManager().getAboutHtmlFile("en");
        // The session downloads the file in the background.
        waitFor(about::exists);
        // Both sides use the platform charset, so the bytes are compared as they are.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/about/about_en.html"))),
                new String(Files.readAllBytes(about.toPath())));

        library.getActionBar().getCustomView().findViewById(R.id.userSettings).performClick();
        idle(200);
        // In the user settings dialog, the neutral button is the legal entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(200);
        Intent intent = shadowOf(library).getNextStartedActivity();
        LocalHtmlActivity page = Robolectric.buildActivity(LocalHtmlActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.html_view);
        assertEquals("file:///" + about.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        // The page is a local file, so the WebView must allow file access.
        assertTrue(web.getSettings().getAllowFileAccess());
    }
}

package de.welralia.lookup.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Path;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.ImageOverviewActivity;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.activity.VideoViewerActivity;

/** A page link jumps, a web link opens the browser (also without a scheme), a media link shows or plays. */
public class LinksTest extends ReaderTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pageWebAndMediaLinks() throws Exception {
        // Each tap below falls inside one box. For example, y 110 lies within 100–120 and y 140
        // within 130–150. With 'dst' 2 the first link targets label "c".
        Path data = writeData(folder.getRoot().toPath(), true, "[]", 0, 0, "["
                + "{'box':[10,100,300,120],'url':null,'dst':2},"
                + "{'box':[10,130,300,150],'url':'https://example.org/pflege','dst':0},"
                + "{'box':[10,160,300,180],'url':'www.example.org','dst':0},"
                + "{'box':[10,190,300,210],'url':'media:11','dst':0},"
                + "{'box':[10,220,300,240],'url':'media:12','dst':0},"
                + "{'box':[10,250,300,270],'url':'media:13','dst':0}]",
                "[{'id':11,'file':'media/pic'},{'id':12,'file':'media/clip'},{'id':13,'file':'media/sound'}]");
        // The media entries' 'file' values are resolved under the version's folder, so the files
        // go to versions/7/media.
        Files.createDirectories(data.resolve("versions/7/media"));
        Files.write(data.resolve("versions/7/media/pic"), new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        Files.write(data.resolve("versions/7/media/clip"), "\0\0\0\030ftypisom".getBytes("ISO-8859-1"));
        Files.write(data.resolve("versions/7/media/sound"), "ID3\3\0\0\0\0".getBytes("ISO-8859-1"));
        // The PAK is an owner with no trial pages, so every page and link can be reached.
        startServer(data, "P-1", null);
        browserHandlesHttp();
        ReaderActivity reader = open(7);

        tapPage(reader.getCurrentFragment(), 100, 110);
        settle(reader);
        assertEquals("c", shownLabel(reader));
        // The links are on page 0, so the page link is followed by a return there.
        seekTo(reader, 0);

        tapPage(reader.getCurrentFragment(), 100, 140);
        assertEquals("https://example.org/pflege", shadowOf(reader).getNextStartedActivity().getDataString());
        tapPage(reader.getCurrentFragment(), 100, 170);
        assertEquals("http://www.example.org", shadowOf(reader).getNextStartedActivity().getDataString());

        tapPage(reader.getCurrentFragment(), 100, 200);
        // The first tap on media that is not yet local asks for it. OK starts the download, and
        // the second tap opens the image.
        assertTrue(dialogTexts(), dialogTexts().contains("Multimedia"));
        clickDialogButton("OK");
        waitFor(() -> App.getTaskStore().getMediaFile(11).exists());
        tapPage(reader.getCurrentFragment(), 100, 200);
        Intent image = shadowOf(reader).getNextStartedActivity();
        assertEquals(ImageOverviewActivity.class.getName(), image.getComponent().getClassName());

        // The clip and the sound are requested directly, with no dialog for each.
        App.getDocumentStore().requestMedia(12);
        App.getDocumentStore().requestMedia(13);
        waitFor(() -> App.getTaskStore().getMediaFile(12).exists() && App.getTaskStore().getMediaFile(13).exists());
        tapPage(reader.getCurrentFragment(), 100, 230);
        Intent video = shadowOf(reader).getNextStartedActivity();
        // The viewer is built from the started intent, so its video view can be checked for the
        // local file and the start state.
        VideoView videoView = Robolectric.buildActivity(VideoViewerActivity.class, video).setup().get()
                .findViewById(R.id.video_surface_view);
        assertEquals(Uri.fromFile(App.getTaskStore().getMediaFile(12)).toString(),
                shadowOf(videoView).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());

        // The shadow player plays only a source registered with media info: a duration of 5000 ms
        // and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.getTaskStore().getMediaFile(13).getPath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        tapPage(reader.getCurrentFragment(), 100, 260);
        // The sound plays inside the reader and shows the play control in its action bar.
        assertEquals(View.VISIBLE, reader.getActionBar().getCustomView().findViewById(R.id.play).getVisibility());
    }

    /** A browser for http and https links, and none for a link without a scheme. */
    private static void browserHandlesHttp() {
        // With this check on, starting an intent that no activity resolves fails instead of
        // passing silently.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }
}

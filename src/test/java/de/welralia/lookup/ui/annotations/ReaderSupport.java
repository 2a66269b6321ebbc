package de.welralia.lookup.ui.annotations;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Version;
import com.softproduct.mylbw.model.docinfo.Word;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.view.PdfView;
import stubserver.StubServer;
import unnamed.AnnotationEntry;
import unnamed.Preferences;

/**
 * The reader as the app opens it, against the server replacement with its sample data (PAK DEMO-0001: owner of
 * 101, trial of 201). Shared by the annotation and search screen tests.
 */
public final class ReaderSupport {

    /**
     * Only static helpers; no instances.
     */
    private ReaderSupport() {
    }

    /**
     * Starts the server on the sample data, with the files given as pairs of name and content (' for ") replaced,
     * activates the PAK and syncs the library; stop the server after the test.
     */
    public static StubServer startServer(String pak, String... files) throws Exception {
        // the size that layout(...) gives the windows, so that the window's own layout keeps it
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp");
        // FileProvider keeps the roots of the first test's folders in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is not public, so access has to be forced.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Resolved against the working directory of the test run.
        Path data = Paths.get("stubs/server/data");
        // With no files given, the sample data is used in place and left unchanged.
        if (files.length > 0) {
            Path copy = Files.createTempDirectory("data");
            try (Stream<Path> paths = Files.walk(data)) {
                // Files.walk yields each folder before its contents, and copying a folder creates
                // it empty, so every file finds its folder.
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Files.copy(path, copy.resolve(data.relativize(path).toString()),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Names and contents come in pairs; an odd count fails on files[i + 1].
            for (int i = 0; i < files.length; i += 2) {
                // Replaces the sample file of the same name in the copy only.
                Files.write(copy.resolve(files[i]), files[i + 1].replace('\'', '"').getBytes(StandardCharsets.UTF_8));
            }
            data = copy;
        }
        StubServer server = new StubServer(data);
        // The server's URL becomes the one the app calls.
        Preferences.setServerUrl(server.start());
        App.getAuthManager().loginPak(pak, null);
        waitFor(() -> App.getAuthManager().getSelectedPaks().size() > 0);
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] synced = {false};
        App.getDocumentStore().update(true, e -> synced[0] = true);
        waitFor(() -> synced[0]);
        return server;
    }

    /** Signs the reader in with the account. */
    public static void signIn(String login, String password) {
        App.getAuthManager().login(login, password);
        waitFor(() -> App.getAuthManager().isSignedIn());
    }

    /**
     * Downloads the version, then opens it as the library does on a tap on its document's cover, and waits for
     * the reader's page.
     */
    public static ReaderActivity openReader(long versionId) {
        App.getDocumentStore().startDownload(versionId);
        // The version must be downloaded before the reader can open it.
        waitFor(() -> App.getDocumentStore().getVersion(versionId).isDownloaded());
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // The library's syncs must end first, or the list could change under the search below.
        waitFor(() -> App.getSyncManager().hasData() && !App.getLoginStore().isSyncRunning());
        Version version = App.getDocumentStore().getVersion(versionId);
        ((EditText) library.findViewById(R.id.searchField))
                .setText(App.getDocumentStore().getDocument(version.getDocumentId()).getTitle());
        layout(library);
        RecyclerView documents = library.findViewById(R.id.recyclerView);
        for (int i = 0; i < documents.getChildCount(); i++) {
            View cover = documents.getChildAt(i).findViewById(R.id.version_cover);
            // Rows without a cover are skipped, and only the first cover found is tapped.
            if (cover != null) {
                cover.performClick();
                break;
            }
        }
        Intent intent = shadowOf(library).getNextStartedActivity();
        // Built from the intent by hand, since Robolectric does not start the activity.
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        layout(reader);
        // The page counts as ready once its words are known; touch needs them to find positions.
        waitFor(() -> reader.getCurrentFragment() != null
                && !reader.getCurrentFragment().getPageInfo().getWords().isEmpty());
        return reader;
    }

    /** Gives the window a size, so that the page has one. */
    public static void layout(Activity activity) {
        layout(activity.getWindow().getDecorView());
    }

    public static void layout(View root) {
        // 1080 x 1920 matches the qualifiers set in startServer.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Lets the work posted by the layout run.
        idle(100);
    }

    /** Selects the words first..last of the shown page as a reader does: long press, drag, lift. */
    public static void selectWords(ReaderActivity reader, int first, int last) {
        // All events of one gesture share this down time.
        long down = SystemClock.uptimeMillis();
        touch(reader, down, MotionEvent.ACTION_DOWN, first);
        // Held for 1000 ms so the long press fires before the drag.
        idle(1000);
        touch(reader, down, MotionEvent.ACTION_MOVE, last);
        touch(reader, down, MotionEvent.ACTION_UP, last);
        idle(100);
    }

    /** Selects the words and applies the selection as a mark: the stored annotation. */
    public static AnnotationEntry annotate(ReaderActivity reader, int first, int last) {
        selectWords(reader, first, last);
        // Read before the apply action runs.
        AnnotationEntry entry = reader.getCurrentFragment().getPanelController().getNewAnnotation();
        reader.getCurrentFragment().getPanelController().getActionMode().getMenu()
                .performIdentifierAction(R.id.action_annotation_apply, 0);
        idle(100);
        // A dialog shown after applying is closed so the caller deals with the reader itself.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().dismiss();
            idle(100);
        }
        return entry;
    }

    /** Clicks the button of the latest dialog that shows the text. */
    public static void clickInDialog(String text) {
        View button = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        idle(200);
    }

    /** The shown view under root whose text is the given one. */
    public static View withText(View root, String text) {
        // Only visible views match; contentEquals compares the text as a CharSequence.
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView
                && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // A hidden group is skipped along with all of its children.
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown texts under the view, each followed by '|'. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            // Empty texts add nothing, so no "||" appears.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                sb.append(((TextView) view).getText()).append('|');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    sb.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }

    /** Taps the word of the shown page. */
    public static void tapWord(ReaderActivity reader, int index) {
        long down = SystemClock.uptimeMillis();
        touch(reader, down, MotionEvent.ACTION_DOWN, index);
        touch(reader, down, MotionEvent.ACTION_UP, index);
        idle(500);
    }

    /** A touch on the middle of the word of the shown page. */
    private static void touch(ReaderActivity reader, long down, int action, int index) {
        PdfView view = reader.getCurrentFragment().getPdfView();
        Word word = reader.getCurrentFragment().getPageInfo().getWords().get(index);
        // Page coordinates of the word's centre are converted into the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                view.toViewX((word.getLeft() + word.getRight()) / 2),
                view.toViewY((word.getTop() + word.getBottom()) / 2), 0));
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the app's background work end while the main looper runs. */
    public static void waitFor(BooleanSupplier condition) {
        // 15 seconds of wall-clock time.
        waitFor(condition, 15_000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Ends on timeout without failing, so callers must check the condition themselves
        // afterwards.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(100);
            try {
                // Real sleep gives background threads time between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One more pass so callbacks posted by the finished work also run.
        idle(100);
    }
}

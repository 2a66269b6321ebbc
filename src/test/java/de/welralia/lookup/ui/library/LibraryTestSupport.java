package de.welralia.lookup.ui.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.SplashActivity;
import stubserver.StubServer;
import unnamed.Preferences;

/**
 * For the library screens' tests: the server replacement, a licence code activated through the app's account
 * manager, the app started from its launcher activity, and what its views show.
 */
public final class LibraryTestSupport {

    /**
     * Relative path, resolved against the working directory of the test run.
     */
    private static final Path SAMPLE = Paths.get("stubs/server/data");

    private LibraryTestSupport() {
    }

    /** Starts the server on the sample data, activates the PAK (null: none). */
    static StubServer startServer(String pak) throws Exception {
        return startServer(pak, SAMPLE);
    }

    /** The sample data plus version 102 of document 1: a newer edition in the shop, a trial of DEMO-0001. */
    static StubServer startServerWithTwoEditions(String pak) throws Exception {
        // The edits go to a fresh copy, so the sample data under SAMPLE stays as it is for the
        // other tests.
        Path dir = Files.createTempDirectory("library-data");
        copy(SAMPLE, dir);
        // Version 102 gets the same files as version 101.
        copy(SAMPLE.resolve("versions/101"), dir.resolve("versions/102"));
        JSONArray versions = new JSONArray(read(dir.resolve("versions.json")));
        // The JSON round trip makes a separate copy, so the puts leave entry 0 as it is; the
        // offers come from entry 1, so this depends on the order of versions.json.
        versions.put(new JSONObject(versions.getJSONObject(0).toString()).put("versionId", 102)
                .put("edition", "3. Auflage 2025").put("editionShort", "2025").put("shop", true)
                .put("offers", versions.getJSONObject(1).getJSONArray("offers")));
        write(dir.resolve("versions.json"), versions);
        JSONArray paks = new JSONArray(read(dir.resolve("paks.json")));
        // The first PAK in paks.json gets a right to 102 without owning it, which is the trial.
        paks.getJSONObject(0).getJSONArray("rights").put(new JSONObject().put("versionId", 102).put("owner", false));
        write(dir.resolve("paks.json"), paks);
        return startServer(pak, dir);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk returns a directory before its contents, so each directory exists before
            // files are copied into it; the first path is "from" itself, which maps to "to".
            for (Path file : (Iterable<Path>) files::iterator) {
                // The relative path goes through toString so that it resolves against "to" as a
                // plain name; an empty relative path gives "to" itself.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // Files.copy fails if the target exists, so "to" must not already hold these
                    // files.
                    Files.copy(file, target);
                }
            }
        }
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static void write(Path file, JSONArray content) throws IOException {
        Files.write(file, content.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static StubServer startServer(String pak, Path data) throws Exception {
        StubServer server = new StubServer(data);
        // The server URL is set before the login, so the login goes to this server.
        Preferences.setServerUrl(server.start());
        if (pak != null) {
            App.getAuthManager().loginPak(pak, null);
            // Login finishes in the background; the PAK counts as activated once it is among the
            // selected PAKs.
            waitFor(() -> App.getAuthManager().getSelectedPaks().size() > 0);
        }
        return server;
    }

    /** The splash as the launcher starts it, 2 s, then the library it starts, once that lists documents. */
    static LibraryActivity launch() {
        LibraryActivity library = launchUntilFirstSnapshot();
        waitFor(() -> !screen(library).isEmpty());
        return library;
    }

    /** As launch(), but only until the library has its first snapshot (it may list nothing). */
    static LibraryActivity launchUntilFirstSnapshot() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // 2000 ms of main-looper time lets the splash's 2 s delay run out, so it starts the
        // library.
        idle(2000);
        LibraryActivity library = start(splash, LibraryActivity.class);
        // The first snapshot is there once sync has data and no sync is running.
        waitFor(() -> App.getSyncManager().hasData() && !App.getLoginStore().isSyncRunning());
        return library;
    }

    /** Builds the activity that the given one started last, with the intent it started it with. */
    static <T extends Activity> T start(Activity from, Class<T> type) {
        // Robolectric takes the intent off the started list, so a second call returns the one
        // before; no started activity gives a null and fails here.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static void idle(long millis) {
        // Moves only the main looper's clock and runs the tasks due in that time; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets short background work (filter, executors) end while the main looper runs. */
    static void settle() {
        // Six rounds give 300 ms of looper time and 240 ms of real time. The looper time runs
        // posted tasks, and the sleeps let background threads reach their next post.
        for (int i = 0; i < 6; i++) {
            idle(50);
            sleep(40);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is passed on as an unchecked exception, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app's background work go on until the condition holds; fails after 15 s. */
    static void waitFor(BooleanSupplier condition) {
        // Measured in real time, so slow background work counts against the 15 s.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(100);
            sleep(30);
        }
        // Work started by what made the condition true gets a further settle before the caller
        // checks it.
        settle();
    }

    static List<View> rows(Activity activity, int listId) {
        return rows(activity.getWindow().getDecorView(), listId);
    }

    /** The row views of the list, laid out in full. */
    static List<View> rows(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /** What each library row shows: a header's title, a document's visible labels. */
    static List<String> screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity, R.id.recyclerView)) {
            texts.add(texts(row));
        }
        return texts;
    }

    /** Filters the library with the search field, as a reader types. */
    static void filter(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.searchField)).setText(text);
        settle();
    }

    /** The row of the only document that the filter for the text leaves. */
    static View documentRow(Activity activity, String text) {
        filter(activity, text);
        for (View row : rows(activity, R.id.recyclerView)) {
            // Header rows have no cover; the first row with one is taken, so the text must leave
            // just one document.
            if (row.findViewById(R.id.version_cover) != null) {
                return row;
            }
        }
        throw new AssertionError("no row for " + text);
    }

    static void clickInRow(Activity activity, String document, int viewId) {
        documentRow(activity, document).findViewById(viewId).performClick();
        settle();
    }

    static View actionBar(Activity activity, int id) {
        return activity.getActionBar().getCustomView().findViewById(id);
    }

    static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** The visible texts under the view, each followed by '|'. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // A view that is not VISIBLE hides its whole subtree, whether it is INVISIBLE or GONE.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                // Line breaks become spaces, so one label stays one entry; a view's own text comes
                // before its children's.
                sb.append(((TextView) view).getText().toString().replace('\n', ' ')).append('|');
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The visible texts of the latest dialog while it shows. */
    static String dialogTexts() {
        Dialog dialog = latestDialog();
        // With no dialog, or one that was dismissed, the result is "".
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** Clicks the button showing the text in the latest dialog. */
    static void clickInDialog(String text) {
        View button = find(latestDialog().getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no '" + text + "' in " + dialogTexts());
        }
        button.performClick();
        settle();
    }

    private static View find(View view, String text) {
        // Only clickable views count, so a label with the same text as the button is skipped;
        // contentEquals also matches styled text.
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth first; the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Activates a licence code for this installation on the server alone: the app learns of it at its next sync. */
    public static void activateOnServer(String code, String password) throws InterruptedException {
        // The login runs on a thread of its own, not the main looper's thread; join makes it
        // finish before the test goes on.
        Thread other = new Thread(() -> {
            try {
                App.getApiClient().loginPak(code, password);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        other.start();
        other.join();
    }

    /**
     * A reader's pull on the list ends in SwipeRefreshLayout calling the listener that the screen gave it; the
     * call is made here, as the spinner's animation needs a display to end.
     */
    public static void pull(SwipeRefreshLayout layout) throws Exception {
        // Reads a private field of SwipeRefreshLayout by name, so this depends on that field
        // keeping its name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle();
    }
}

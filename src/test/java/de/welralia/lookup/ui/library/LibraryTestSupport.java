package de.welralia.lookup.ui.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.SplashActivity;
import stubserver.StubServer;
import unnamed.Preferences;

/**
 * The library screens' tests: the server replacement with its sample data, the sample licence code
 * activated, and the app started from its launcher activity.
 */
final class LibraryTestSupport {

    private LibraryTestSupport() {
    }

    /** Starts the sample server and activates the PAK (null: none); stop the server after the test. */
    static StubServer startServer(String pak) throws Exception {
        StubServer server = new StubServer(Paths.get("stubs/server/data"));
        Preferences.setServerUrl(server.start());
        if (pak != null) {
            App.getAuthManager().loginPak(pak, null);
            waitFor(() -> App.getAuthManager().getSelectedPaks().size() > 0);
        }
        return server;
    }

    /** Splash with the launch intent, 2 s, then the library as the splash starts it, after its first sync. */
    static LibraryActivity launch(Intent launch) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        idle(2000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, next).setup().get();
        waitFor(() -> App.getSyncManager().hasData() && !App.getLoginStore().isSyncRunning());
        idle(500);
        return library;
    }

    static LibraryActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the app's background work end while the main looper runs. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(100);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle(100);
    }

    static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The row views of the library (headers and documents), in order. */
    static List<View> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /** Texts of the header rows. */
    static List<String> headers(Activity activity) {
        List<String> headers = new ArrayList<>();
        for (View row : rows(activity)) {
            if (row instanceof TextView) {
                headers.add(((TextView) row).getText().toString());
            } else if (row.findViewById(R.id.version_cover) == null) {
                headers.add(texts(row));
            }
        }
        return headers;
    }

    /** Filters the list with the search field, as a reader types. */
    static void filter(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.searchField)).setText(text);
        idle(300);
    }

    /** The view of the only document row left after filtering for the text. */
    static View documentRow(Activity activity, String text) {
        filter(activity, text);
        for (View row : rows(activity)) {
            if (row.findViewById(R.id.version_cover) != null) {
                return row;
            }
        }
        throw new AssertionError("no row for " + text);
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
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
}

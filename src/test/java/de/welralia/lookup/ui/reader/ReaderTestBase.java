package de.welralia.lookup.ui.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.annotations.ReaderSupport;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.fragment.ContentsFragment;
import de.welralia.lookup.ui.fragment.PDFFragment;
import de.welralia.lookup.ui.view.PdfView;
import stubserver.StubServer;
import unnamed.Preferences;

/**
 * The reader as the library opens it: the server replacement (sample data unless a test gives its own folder),
 * a licence code activated, the version downloaded, the library's tap on the document.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {

    protected StubServer server;
    protected String url;
    protected LibraryActivity library;

    @After
    public void stopServer() {
        // The server is null when a test failed before starting it.
        if (server != null) {
            server.stop();
        }
    }

    protected void startServer(String pak) throws Exception {
        // This path is relative to the working directory the tests run in.
        startServer(Paths.get("stubs/server/data"), pak, null);
    }

    /** Starts the server on the data folder, activates the PAK and syncs the library. */
    protected void startServer(Path data, String pak, String password) throws Exception {
        server = new StubServer(data);
        url = server.start();
        // The URL is set before the login, so the login and the sync go to the stub.
        Preferences.setServerUrl(url);
        App.getAuthManager().loginPak(pak, password);
        // The login counts as done once a PAK is selected.
        waitFor(() -> App.getAuthManager().getSelectedPaks().size() > 0);
        // An array lets the callback set the flag from inside the lambda. The callback's argument
        // is not looked at, so any outcome ends the wait.
        boolean[] synced = {false};
        App.getDocumentStore().update(true, e -> synced[0] = true);
        waitFor(() -> synced[0]);
    }

    /**
     * A data folder with one document of one version (id 7, 3 pages, trial pages as given) read through the PAK
     * "P-1" (owner or trial, concurrent-reading slots and lease minutes as given); page 0 carries the links.
     */
    protected static Path writeData(Path dir, boolean owner, String trialPages, int slots, int slotMinutes,
                                    String links, String media) throws IOException {
        write(dir, "documents.json", "[{'documentId':1,'title':'Doc','titleshort':'Doc','format':'PDF',"
                + "'documentType':1,'shop':true,'categoryIds':[]}]");
        write(dir, "versions.json", "[{'versionId':7,'documentId':1,'documentType':1,'pageCount':3,'shop':true,"
                + "'trialPages':" + trialPages + ",'pageLabels':['a','b','c'],"
                + "'toc':[{'title':'C','pageDst':3,'level':0,'children':[]}],'media':" + media + "}]");
        // The 'password' is empty to match the null password the tests pass for "P-1".
        write(dir, "paks.json", "[{'code':'P-1','password':'','concurrentSlots':" + slots + ",'slotMinutes':"
                + slotMinutes + ",'rights':[{'versionId':7,'owner':" + owner + "}]}]");
        for (int page = 0; page < 3; page++) {
            write(dir, "versions/7/pages/" + page + ".pdf", "page " + page);
            // The labels run 'a', 'b', 'c' for pages 0 to 2. The trial pages and 'pageDst' in the
            // tests refer to these.
            write(dir, "versions/7/pages/" + page + ".json", "{'label':'" + (char) ('a' + page)
                    + "','width':600,'height':800,'words':[{'text':'W','box':[10,10,50,30]}],'links':"
                    + (page == 0 ? links : "[]") + "}");
        }
        return dir;
    }

    protected static void write(Path dir, String name, String text) throws IOException {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        // The JSON is written with single quotes and turned into double quotes here, so no text
        // given to it may hold an apostrophe.
        Files.write(file, text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /** Downloads the version, taps its document in the library and starts the reader the tap asks for. */
    protected ReaderActivity open(long versionId) {
        App.getDocumentStore().startDownload(versionId);
        waitFor(() -> App.getDocumentStore().getVersion(versionId).isDownloaded());
        // One library serves every open of a test.
        if (library == null) {
            library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        }
        // Searching during a sync could let the list reload under the clicks.
        waitFor(() -> !App.getLoginStore().isSyncRunning());
        String title = App.getDocumentStore().getDocument(
                App.getDocumentStore().getVersion(versionId).getDocumentId()).getTitle();
        ((EditText) library.findViewById(R.id.searchField)).setText(title);
        idle(300);
        RecyclerView list = library.findViewById(R.id.recyclerView);
        // The height of 20000 lays out every row. findViewHolderForAdapterPosition gives null for
        // a row that is not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View cover = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.version_cover);
            if (cover != null) {
                cover.performClick();
            }
        }
        // The reader is built from the next intent the library started, which is the one from the
        // first cover clicked.
        Intent intent = shadowOf(library).getNextStartedActivity();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        // The layout comes first so the pages have a size before the wait for a page.
        layout(reader.getWindow().getDecorView());
        waitFor(() -> reader.getCurrentFragment() != null && reader.getCurrentFragment().getPdfView().hasPage());
        return reader;
    }

    /** The page in view as the reader shows it: its label (e.g. "II"). */
    protected static String shownLabel(ReaderActivity reader) {
        return reader.getCurrentFragment().getPageInfo().getLabel();
    }

    /** Lets the pages follow a page change. */
    protected static void settle(ReaderActivity reader) {
        layout(reader.getWindow().getDecorView());
        waitFor(() -> reader.getCurrentFragment() != null && reader.getCurrentFragment().getPdfView().hasPage());
    }

    protected static void layout(View root) {
        ReaderSupport.layout(root);
    }

    /** Taps the page at a point of the page (page coordinates), as a finger does. */
    protected static void tapPage(PDFFragment page, float pageX, float pageY) {
        PdfView view = page.getPdfView();
        // Page coordinates become view coordinates, so the same point is hit at any zoom or
        // offset.
        float x = view.toViewX(pageX);
        float y = view.toViewY(pageY);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets the tap's handling run before the test asserts.
        idle(500);
    }

    /** Swipes the pages from right to left, as a finger does. */
    protected static void swipeLeft(ReaderActivity reader) {
        View pages = ((ViewGroup) reader.findViewById(R.id.pager)).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 900, 900, 0));
        // There are ten moves of 30 px, 20 ms apart, from x 900 to 600. The up event is at 600 =
        // 900 − 10 × 30.
        for (int i = 1; i <= 10; i++) {
            idle(20);
            pages.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    900 - i * 30, 900, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                600, 900, 0));
        idle(1000);
        settle(reader);
    }

    /** Taps the middle of the view through its window, so the view on top at that point gets the tap. */
    protected static void tapOnScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // This is the centre in window coordinates, since the event goes to the root view.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(600);
    }

    /** Goes to the pager position with the seek bar, as a reader drags it. */
    protected static void seekTo(ReaderActivity reader, int position) {
        SeekBar seekBar = reader.findViewById(R.id.page_seekbar);
        seekBar.setProgress(position);
        // setProgress does not call the stop-tracking callback, and the reader changes the page
        // there, so it is called by hand.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        settle(reader);
    }

    /** Opens the contents from the action bar and taps its entry (0-based, flattened). */
    protected static void chooseContents(ReaderActivity reader, int entry) {
        reader.getActionBar().getCustomView().findViewById(R.id.contents).performClick();
        idle(300);
        DialogFragment contents = (DialogFragment) reader.getSupportFragmentManager()
                .findFragmentByTag(ContentsFragment.class.getSimpleName());
        // Child 1 of the contents view is its list.
        ListView list = (ListView) ((ViewGroup) contents.requireView()).getChildAt(1);
        // Without a layout the list has no row children to click.
        layout(list);
        list.performItemClick(list.getChildAt(entry), entry, 0);
        settle(reader);
    }

    protected static String progress(ReaderActivity reader) {
        return ((TextView) reader.findViewById(R.id.progress)).getText().toString();
    }

    /** Title, message and buttons of the latest dialog. */
    protected static String dialogTexts() {
        idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no dialog, or one no longer showing, the result is "".
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** Clicks the button of the latest dialog that reads the text. */
    protected static void clickDialogButton(String text) {
        View button = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
        button.performClick();
        idle(300);
    }

    /** The shown text view that reads the text. */
    protected static View find(View view, String text) {
        return ReaderSupport.withText(view, text);
    }

    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // A view that is not visible is skipped together with its children.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                // A '|' ends each text, so neighbouring texts don't run together.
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

    protected static void idle(long millis) {
        ReaderSupport.idle(millis);
    }

    /** Lets the app's background work end while the main looper runs. */
    protected static void waitFor(BooleanSupplier condition) {
        ReaderSupport.waitFor(condition);
    }

    protected static void waitFor(BooleanSupplier condition, long millis) {
        ReaderSupport.waitFor(condition, millis);
    }
}

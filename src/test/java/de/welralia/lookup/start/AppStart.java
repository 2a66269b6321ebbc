package de.welralia.lookup.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.softproduct.mylbw.model.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import de.welralia.lookup.App;
import stubserver.StubServer;
import unnamed.Preferences;

/**
 * Starts the server replacement with its sample data, activates the sample licence code through the app's account
 * manager, starts the app from its launcher activity and follows it to the library; prints what the library lists
 * and writes a PNG of the screen to target/library.png. Run by {@link StartApp}; not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(Paths.get("stubs/server/data"));
        String url = server.start();
        System.out.println("server replacement: " + url);
        try {
            Preferences.setServerUrl(url);
            String pak = System.getProperty("pak", "DEMO-0001");
            App.getAuthManager().loginPak(pak, null);
            waitFor(() -> App.getAuthManager().getSelectedPaks().size() > 0, 10_000);

            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            System.out.println("started: " + activity.getClass().getSimpleName());
            for (int i = 0; i < 10 && !activity.getClass().getSimpleName().equals("LibraryActivity"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                    System.out.println("started: " + activity.getClass().getSimpleName());
                }
            }
            waitFor(() -> App.getSyncManager().hasData() && !App.getLoginStore().isSyncRunning(), 15_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            System.out.println("library lists:");
            for (Document document : App.getDocumentStore().getAllDocuments()) {
                System.out.println("  " + document.getTitle());
            }
            System.out.println("on screen:");
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            File png = new File("target/library.png");
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private interface Condition {
        boolean met();
    }

    /** Lets the app's background work end while the main looper runs. */
    private static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}

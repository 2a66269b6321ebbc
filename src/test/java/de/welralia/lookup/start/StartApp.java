package de.welralia.lookup.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command: runs {@link AppStart} (the app in Robolectric against the server replacement) and
 * ends the JVM, since Robolectric's main thread is not a daemon.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when every test in AppStart passed and 1 otherwise, so a calling script
        // can tell the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

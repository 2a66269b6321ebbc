package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a text to another app through the platform's chooser (mail, messengers, notes).
 */
public final class ExportHelper {

    private ExportHelper() {
    }

    /**
     * @param label what is shared (for the log of the chooser's target), e.g. "annotation"
     */
    public static void shareText(Context context, String label, String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TITLE, label);
        Intent chooser = Intent.createChooser(intent, subject);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or the platform refuses it.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}

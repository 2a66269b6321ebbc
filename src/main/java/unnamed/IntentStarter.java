package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Hands text to other apps through the system share sheet.
 */
public final class IntentStarter {

    private IntentStarter() {
    }

    /** Shares the text (ACTION_SEND, text/plain) through a chooser titled chooserTitleRes. */
    public static void shareText(Context context, String text, int chooserTitleRes) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is always shown, even when an app is the default for text/plain. Its title
        // is the given string resource.
        Intent chooser = Intent.createChooser(send, context.getString(chooserTitleRes));
        context.startActivity(chooser);
    }
}

package de.welralia.lookup.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.ReaderActivity;

/** The page share dialog shows the page's preview and shares the server's link. */
public class PageShareTest extends ReaderTestBase {

    @Test
    public void previewAndServerLink() throws Exception {
        startServer("DEMO-0001");
        ReaderActivity reader = open(101);
        // Position 2 is the third page, so the shared link ends in /share/101/3.
        seekTo(reader, 2);
        reader.findViewById(R.id.share).performClick();
        idle(100);
        View dialog = ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("PageShareDialog"))
                .requireView();
        // The preview is checked only after the share button is shown.
        waitFor(() -> dialog.findViewById(R.id.shareButton).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) dialog.findViewById(R.id.previewImage)).getDrawable());

        dialog.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        // The chooser wraps the share intent, so the text sits in the inner intent.
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Grundlagen der Pflege\nPage 1\n"));
        assertTrue(text, text.contains("/share/101/3"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }
}

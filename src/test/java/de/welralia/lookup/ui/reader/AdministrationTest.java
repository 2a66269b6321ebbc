package de.welralia.lookup.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.softproduct.mylbw.model.Annotation;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.activity.administration.AdministrationActivity;
import unnamed.AnnotationEntry;
import unnamed.AnnotationRepository;

/** The administration screen's annotation list returns the chosen page to the reader. */
public class AdministrationTest extends ReaderTestBase {

    @Test
    public void annotationListReturnsItsPage() throws Exception {
        startServer("DEMO-0001");
        // A mark on start and end page 4 of version 101; its text "Kapitel 3" is how its row is
        // found.
        AnnotationEntry mark = new AnnotationEntry();
        mark.getAnnotation().setType(Annotation.AnnotationType.Mark);
        // Given an update time, as a stored annotation carries one.
        mark.getAnnotation().setUpdateTime(new Date());
        mark.getPlace().setVersionId(101);
        mark.getPlace().setStartPage(4);
        mark.getPlace().setEndPage(4);
        mark.getPlace().setAnnotatedText("Kapitel 3");
        AnnotationRepository.insert(mark);
        ReaderActivity reader = open(101);

        reader.getActionBar().getCustomView().findViewById(R.id.administration).performClick();
        Intent request = shadowOf(reader).getNextStartedActivity();
        Activity admin = Robolectric.buildActivity(AdministrationActivity.class, request).setup().get();
        // Laid out, so that the tab with the annotations label exists and can be clicked.
        layout(admin.getWindow().getDecorView());
        find(admin.getWindow().getDecorView(), admin.getString(R.string.label_annotations)).performClick();
        RecyclerView list = admin.findViewById(R.id.annotations_recycler_view);
        layout(list);
        // The mark is expected in the last row of the list.
        View row = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
        assertTrue(texts(row), texts(row).contains("Kapitel 3"));
        // The click listener may sit on a child rather than on the row itself.
        clickable(row).performClick();
        assertTrue(admin.isFinishing());

        // Robolectric does not deliver activity results by itself, so the result is handed back by
        // hand.
        shadowOf(reader).receiveResult(request, shadowOf(admin).getResultCode(), shadowOf(admin).getResultIntent());
        settle(reader);
        // "3" is the label the reader shows for the mark's page.
        assertEquals("3", shownLabel(reader));
    }

    /**
     * Depth first, root included: the first view with a click listener.
     */
    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

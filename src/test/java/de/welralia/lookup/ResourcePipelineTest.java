package de.welralia.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The resources of src/main/res reach the app: a layout inflates with its views, and a string is read through a
 * numeric id that the code uses and public.xml pins.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void layoutInflatesAndPinnedStringResolves() {
        Context context = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(context).inflate(R.layout.spinner_item_with_value, null);
        assertTrue(view.findViewById(R.id.spinner_with_value_text) instanceof TextView);
        assertEquals(R.string.text_button_ok, 2131821112);
        assertEquals("OK", context.getString(2131821112));
    }
}

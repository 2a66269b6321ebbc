package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;

import de.welralia.lookup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Server error codes become their messages; anything else shows the caller's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorMessageHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private AlertDialog dialog(String code) {
        // error_code_20005 is the caller's fallback message, and "PAK-1" fills its format
        // argument.
        return ErrorMessageHelper.createMessage(context, code, R.string.error_code_20005, "PAK-1").create();
    }

    private String text(int id) {
        // Formats with the same argument as dialog, so expected and shown texts match.
        return context.getString(id, "PAK-1");
    }

    private String message(String code) {
        return shadowOf(dialog(code)).getMessage().toString();
    }

    @Test
    public void serverCodesMapToTheirMessagesIgnoringCase() {
        assertEquals(text(R.string.error_offline), message("OFFLINE"));
        assertEquals(text(R.string.error_pak_is_blocked), message("pak.is.blocked"));
        // Mixed-case codes still match.
        assertEquals(text(R.string.error_limit_of_mac_was_exceeded), message("Limit.Of.Mac.Was.Exceeded"));
        assertEquals(text(R.string.message_no_concurrent_slot), message("no.concurrent.slot"));
        assertEquals(text(R.string.annotation_group_already_exists), message("reader.is.master"));
    }

    @Test
    public void unknownOrMissingCodeShowsTheCallersMessageUnderTheErrorTitle() {
        String fallback = text(R.string.error_code_20005);
        assertEquals(fallback, message("no.such.code"));
        // A null code falls back to the caller's message rather than failing.
        assertEquals(fallback, message(null));
        // A known code also gets the error title.
        assertEquals(context.getString(R.string.title_error), shadowOf(dialog("offline")).getTitle().toString());
    }

    @Test
    public void onlyThreeCodesAreReaderLoginErrors() {
        assertTrue(ErrorMessageHelper.isReaderLoginErrorCode("reader.is.not.associated.with.installation"));
        assertTrue(ErrorMessageHelper.isReaderLoginErrorCode("READER.LOGIN.FAILED"));
        assertTrue(ErrorMessageHelper.isReaderLoginErrorCode("reader.is.blocked"));
        // Other reader codes are not login errors.
        assertFalse(ErrorMessageHelper.isReaderLoginErrorCode("reader.is.deleted"));
        // null gives false.
        assertFalse(ErrorMessageHelper.isReaderLoginErrorCode(null));
    }
}

package de.welralia.lookup.ui.activity.administration;

import android.app.Activity;
import android.content.Intent;

/**
 * One list of a version: its bookmarks (MODE_BOOKMARKS) or its annotations (MODE_ANNOTATIONS).
 */
public class AdministrationSimpleActivity extends AdministrationBaseActivity {

    /**
     * The result returns to the caller's onActivityResult under requestCode; mode chooses
     * bookmarks or annotations.
     */
    public static void start(Activity activity, long versionId, int mode, int requestCode) {
        Intent intent = new Intent(activity, AdministrationSimpleActivity.class);
        intent.putExtra(EXTRA_VERSION_ID, versionId);
        intent.putExtra(EXTRA_MODE, mode);
        activity.startActivityForResult(intent, requestCode);
    }
}

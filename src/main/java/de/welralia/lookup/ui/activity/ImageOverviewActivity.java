/*
 * Shows one image from the EXTRA_IMAGE_URI extra, with a progress view visible while ImageHelper
 * loads it. The callback hides the progress view when loading completes, fails or is cancelled. A
 * failure shows an alert that closes the activity once dismissed, and a cancellation closes it at
 * once.
 */
package de.welralia.lookup.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import de.welralia.lookup.R;

import unnamed.AlertBuilder;
import unnamed.ImageHelper;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoadFailure;

public class ImageOverviewActivity extends FragmentActivity {

    private ImageView imageView;

    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_view);

        imageView = findViewById(R.id.view_image);
        progressView = findViewById(R.id.progress_view);

        final String uri = getIntent().getStringExtra("EXTRA_IMAGE_URI");

        progressView.setVisibility(View.VISIBLE);

        // Captured for the anonymous callback, where this refers to the callback rather than the
        // activity.
        final Activity activity = this;

        ImageHelper.displayImage(uri, imageView, new ImageLoadCallback() {
            @Override
            public void onLoadStarted(String url, View view) {

            }

            @Override
            public void onLoadComplete(String url, View view, Bitmap bitmap) {
                progressView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadFailed(String url, View view, ImageLoadFailure cause) {
                progressView.setVisibility(View.INVISIBLE);

                AlertBuilder b = new AlertBuilder(activity);
                b.setTitle(R.string.dialog_title_media_loading_failed);
                b.setMessage(R.string.dialog_message_media_loading_failed);
                b.setNeutralButton(R.string.button_text_ok, R.drawable.ic_dialog_approved, null);
                // Finishing from the dismiss listener means any dismissal of the alert closes the
                // viewer, not only the OK button.
                b.setOnDismissListener(d -> activity.finish());

                AlertDialog dialog = b.create();
                dialog.show();
            }

            @Override
            public void onLoadCancelled(String url, View view) {
                progressView.setVisibility(View.INVISIBLE);
                activity.finish();
            }
        });
    }
}

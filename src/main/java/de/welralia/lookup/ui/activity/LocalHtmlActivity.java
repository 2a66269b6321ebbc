/*
 * Shows either help or legal text in a WebView, chosen by an int extra that launch sets. Help
 * loads a URL from string resources. Legal loads the file manager's about page for the device's
 * primary language if that file exists on disk, and otherwise a page bundled in assets.
 * setupActionBar adds a back button, and onCreate fills in the title.
 */
package de.welralia.lookup.ui.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import de.welralia.lookup.App;
import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.base.BaseActivity;

import java.io.File;
import java.util.Locale;

import unnamed.LocaleUtil;

public class LocalHtmlActivity extends BaseActivity {

    private static final String EXTRA_CONTENT_TYPE = "EXTRA_CONTENT_TYPE";

    /**
     * Accepted values for launch's contentType; for any other value, onCreate loads nothing.
     */
    public static final int CONTENT_HELP = 0;

    public static final int CONTENT_LEGAL = 1;

    private void onBackClicked(View v) {
        finish();
    }

    public static void launch(Context context, int contentType) {
        Intent i = new Intent(context, LocalHtmlActivity.class);
        i.putExtra(EXTRA_CONTENT_TYPE, contentType);

        context.startActivity(i);
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();

        ActionBar actionBar = getSafeActionBar();
        actionBar.setCustomView(R.layout.actionbar_back_title_view);

        View v = actionBar.getCustomView();
        v.findViewById(R.id.actionbar_button_1).setOnClickListener(backClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_html_view);

        // A missing extra gives -1, which matches no case, so location stays null and nothing
        // loads.
        int contentType = getIntent().getIntExtra(EXTRA_CONTENT_TYPE, -1);

        // The title view is part of the custom action-bar layout from setupActionBar, so that
        // layout must already be set when this lookup runs.
        TextView title = getSafeActionBar().getCustomView().findViewById(R.id.actionbar_title_label);

        WebView webView = findViewById(R.id.html_view);

        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        // Wide viewport with overview mode scales the page to the screen width; TEXT_AUTOSIZING
        // enlarges small text so it stays readable.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING );

        String location = null;

        switch (contentType) {
            case CONTENT_HELP:
                title.setText(R.string.help_title);
                location = getString(R.string.help_url);
                break;
            case CONTENT_LEGAL:
                title.setText(R.string.legal_title);

                // Only the language code picks the file, e.g. "de" for a German locale.
                Locale primaryLocale = LocaleUtil.getPrimaryLocale(getResources());

                File targetFile = App.getApiClient().getFileManager().getAboutHtmlFile(primaryLocale.getLanguage());

                // fall back to the bundled page when no localized file is available
                if(targetFile==null || !targetFile.exists()) {
                    location = "file:///android_asset/about.html";
                } else {
                    location = "file:///" + targetFile.getAbsolutePath();
                    // File access is turned on only for the downloaded copy, which loads through a
                    // plain file URL; the android_asset page does not need it.
                    webView.getSettings().setAllowFileAccess(true);
                }

                break;
        }

        if(location==null) {
            return;
        }

        webView.loadUrl(location);
    }

    private final View.OnClickListener backClickListener = v -> onBackClicked(v);

}

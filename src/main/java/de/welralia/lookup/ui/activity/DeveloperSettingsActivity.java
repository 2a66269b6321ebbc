package de.welralia.lookup.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.welralia.lookup.R;

import unnamed.Preferences;

/**
 * Developer settings: the address of the server (the preference the app builds its server client
 * from, Preferences.setServerUrl). The library's entry to this screen is hidden.
 */
public class DeveloperSettingsActivity extends Activity {

    private EditText serverUrlField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Converts 16 dp to pixels. At density 2.0 the padding is 32 px.
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(R.string.label_developer);
        content.addView(title);

        serverUrlField = new EditText(this);
        serverUrlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        serverUrlField.setSingleLine(true);
        serverUrlField.setText(Preferences.getServerUrl());
        content.addView(serverUrlField);

        Button saveButton = new Button(this);
        saveButton.setText(android.R.string.ok);
        saveButton.setOnClickListener(v -> {
            // Whitespace is trimmed before saving. App's preference listener builds a new server
            // client when it sees the server URL key change.
            Preferences.setServerUrl(serverUrlField.getText().toString().trim());
            finish();
        });
        content.addView(saveButton);

        setContentView(content);
    }
}

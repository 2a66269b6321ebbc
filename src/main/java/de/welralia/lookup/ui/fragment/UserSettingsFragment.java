package de.welralia.lookup.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.activity.LocalHtmlActivity;
import de.welralia.lookup.ui.fragment.base.BaseDialogFragment;

import java.util.Locale;

import unnamed.Preferences;

/**
 * The user's settings: the language the app shows (the device's language or a chosen one). A new
 * choice is stored (Preferences.setLanguage) and the screen is rebuilt in that language. One button
 * opens the legal page.
 */
public class UserSettingsFragment extends BaseDialogFragment {

    /**
     * Language codes offered. Entry 0 of the list is the device language, so code i shows as entry
     * i + 1.
     */
    private static final String[] LANGUAGES = {"en", "de"};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The device-language entry stores its own label string as its value.
        final String system = getString(R.string.sync_locale_system_default);
        final String[] values = new String[LANGUAGES.length + 1];
        final String[] labels = new String[LANGUAGES.length + 1];
        values[0] = system;
        labels[0] = system;
        for (int i = 0; i < LANGUAGES.length; i++) {
            Locale locale = new Locale(LANGUAGES[i]);
            values[i + 1] = LANGUAGES[i];
            // Each language is named in itself, for example "Deutsch" for "de", whatever language
            // the app shows.
            labels[i + 1] = locale.getDisplayLanguage(locale);
        }
        String current = Preferences.getLanguage();
        // If nothing matches, such as when no language is stored, the device-language entry stays
        // checked.
        int checked = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.label_settings)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    dialog.dismiss();
                    // Picking the current entry only closes the dialog. The activity is recreated
                    // only on a real change.
                    if (!values[which].equals(Preferences.getLanguage())) {
                        Preferences.setLanguage(values[which]);
                        requireActivity().recreate();
                    }
                })
                .setNeutralButton(R.string.legal_title, (dialog, which) ->
                        LocalHtmlActivity.launch(requireContext(), LocalHtmlActivity.CONTENT_LEGAL))
                .create();
    }
}

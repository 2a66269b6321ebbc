package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Locales of the device and of the app's resources, and contexts in the user's chosen language.
 */
public final class LocaleUtil {

    /** The language preference's value for "the device's language" (R.string.sync_locale_system_default). */
    private static final String SYSTEM = "system";

    private LocaleUtil() {
    }

    /** The device's locale, whatever language the app shows. */
    public static Locale getSystemLocale() {
        // Resources.getSystem() ignores the app's own configuration, so this stays the device's
        // first choice.
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /** The first locale of these resources. */
    public static Locale getPrimaryLocale(Resources resources) {
        return resources.getConfiguration().getLocales().get(0);
    }

    /** The context showing the language lang; empty or "system" means the device's language. */
    public static ContextWrapper wrapContext(Context context, String lang) {
        // A code such as "de" becomes a locale with no country.
        Locale locale = TextUtils.isEmpty(lang) || SYSTEM.equals(lang) ? getSystemLocale() : new Locale(lang);
        // A copy, so the given context's configuration stays as it is.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // The given context keeps its locale; only the new context shows lang.
        return new ContextWrapper(context.createConfigurationContext(configuration));
    }
}

package unnamed;

import android.content.SharedPreferences;

/**
 * Small app settings kept in the shared preferences (see Preferences): how library items are
 * aggregated, the reader's setup hint, and the sign-in choices remembered between sign-ins.
 */
public final class SelectionStore {

    /**
     * These strings are the stored key names. Renaming one loses the value already saved under it.
     */
    private static final String KEY_AGGREGATING_MASK = "aggregating_mask";
    private static final String KEY_SETUP_HINT = "setup_hint_enabled";
    private static final String KEY_PAK_SELECTION = "pak_selection_enabled";
    private static final String KEY_OPEN_ID = "open_id_enabled";
    private static final String KEY_DEFAULT_LOGIN = "default_login";
    private static final String KEY_LAST_PROVIDER = "last_provider";
    private static final String KEY_LAST_CREDENTIAL = "last_credential";

    private SelectionStore() {
    }

    private static SharedPreferences prefs() {
        return Preferences.get();
    }

    /** Bits that CategoryNode.prepare uses to aggregate items; 0 = none. */
    public static int getAggregatingMask() {
        return prefs().getInt(KEY_AGGREGATING_MASK, 0);
    }

    public static boolean isSetupHintEnabled() {
        // The setup hint and OpenID default to on; PAK selection defaults to off.
        return prefs().getBoolean(KEY_SETUP_HINT, true);
    }

    public static void setSetupHintEnabled(boolean enabled) {
        // apply() writes to disk in the background, but the new value is visible to the next read
        // at once.
        prefs().edit().putBoolean(KEY_SETUP_HINT, enabled).apply();
    }

    public static boolean isPakSelectionEnabled() {
        return prefs().getBoolean(KEY_PAK_SELECTION, false);
    }

    public static boolean isOpenIdEnabled() {
        return prefs().getBoolean(KEY_OPEN_ID, true);
    }

    /** The name of the reader signed in last (the account row shows it beside the provider's icon). */
    public static String getDisplayName() {
        // This is read through Preferences, not from the keys of this class.
        return Preferences.getReaderAccountName();
    }

    public static String getDefaultLogin() {
        // null until a default login has been stored.
        return prefs().getString(KEY_DEFAULT_LOGIN, null);
    }

    public static void setLastProvider(String provider) {
        prefs().edit().putString(KEY_LAST_PROVIDER, provider).apply();
    }

    public static void setLastCredential(String credential) {
        prefs().edit().putString(KEY_LAST_CREDENTIAL, credential).apply();
    }
}

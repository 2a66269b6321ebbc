package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, kept in the shared preferences file "settings".
 */
public final class Preferences {

    public static final String FILE_NAME = "settings";
    public static final String KEY_SERVER_URL = "server_url";

    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_LOGIN_PENDING = "login_pending";
    private static final String KEY_GUEST_MODE = "guest_mode";
    private static final String KEY_FCM_REGISTERED = "fcm_registered";
    private static final String KEY_SORT_SETTINGS = "sort_settings";
    private static final String KEY_SELECTED_IDS = "selected_category_ids";
    private static final String KEY_READER_ACCOUNT_NAME = "reader_account_name";
    private static final String KEY_STATUS_BAR_SHOWN = "status_bar_shown";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_READER_PAK_WARNING = "reader_pak_warning";
    private static final String KEY_ANNOTATIONS_MODE = "annotations_mode";
    private static final String KEY_LAST_NEWS_SYNC = "last_news_sync";
    private static final String KEY_SHARE_NAME = "share_name";

    private Preferences() {
    }

    public static SharedPreferences get() {
        return App.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** The server's base URL; the default is the string resource server_url. */
    public static String getServerUrl() {
        return get().getString(KEY_SERVER_URL, App.getContext().getString(R.string.server_url));
    }

    public static void setServerUrl(String url) {
        get().edit().putString(KEY_SERVER_URL, url).apply();
    }

    public static String getClientId() {
        return get().getString(KEY_CLIENT_ID, null);
    }

    public static void setClientId(String clientId) {
        get().edit().putString(KEY_CLIENT_ID, clientId).apply();
    }

    /** True on the first call after installation only. */
    public static boolean isFirstRun() {
        boolean firstRun = get().getBoolean(KEY_FIRST_RUN, true);
        if (firstRun) {
            get().edit().putBoolean(KEY_FIRST_RUN, false).apply();
        }
        return firstRun;
    }

    public static boolean isLoginPending() {
        return get().getBoolean(KEY_LOGIN_PENDING, false);
    }

    public static void setLoginPending(boolean pending) {
        get().edit().putBoolean(KEY_LOGIN_PENDING, pending).apply();
    }

    public static boolean isGuestMode() {
        return get().getBoolean(KEY_GUEST_MODE, false);
    }

    public static void setGuestMode(boolean guestMode) {
        get().edit().putBoolean(KEY_GUEST_MODE, guestMode).apply();
    }

    public static boolean isFcmRegistered() {
        return get().getBoolean(KEY_FCM_REGISTERED, false);
    }

    public static void setFcmRegistered(boolean registered) {
        get().edit().putBoolean(KEY_FCM_REGISTERED, registered).apply();
    }

    /** Packed as described in SortOptions. */
    public static int getSortSettings() {
        return get().getInt(KEY_SORT_SETTINGS, 0);
    }

    public static void setSortSettings(int settings) {
        get().edit().putInt(KEY_SORT_SETTINGS, settings).apply();
    }

    /** The selected category ids of the side menu, as a new list that the caller may change. */
    public static List<Long> getSelectedIds() {
        List<Long> ids = new ArrayList<>();
        String stored = get().getString(KEY_SELECTED_IDS, "");
        for (String part : stored.split(",")) {
            if (!part.isEmpty()) {
                ids.add(Long.parseLong(part));
            }
        }
        return ids;
    }

    public static void saveSelectedIds(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        get().edit().putString(KEY_SELECTED_IDS, sb.toString()).apply();
    }

    public static String getReaderAccountName() {
        return get().getString(KEY_READER_ACCOUNT_NAME, null);
    }

    public static void setReaderAccountName(String name) {
        get().edit().putString(KEY_READER_ACCOUNT_NAME, name).apply();
    }

    public static boolean isStatusBarShown() {
        return get().getBoolean(KEY_STATUS_BAR_SHOWN, true);
    }

    /** Empty means the system language. */
    public static String getLanguage() {
        return get().getString(KEY_LANGUAGE, "");
    }

    public static void setLanguage(String language) {
        get().edit().putString(KEY_LANGUAGE, language).apply();
    }

    public static boolean isReaderPakWarningEnabled() {
        return get().getBoolean(KEY_READER_PAK_WARNING, true);
    }

    public static int getAnnotationsMode(int defaultMode) {
        return get().getInt(KEY_ANNOTATIONS_MODE, defaultMode);
    }

    public static void setAnnotationsMode(int mode) {
        get().edit().putInt(KEY_ANNOTATIONS_MODE, mode).apply();
    }

    // the annotations list's filter, as AnnotationsFragment.AnnotationFilter's code
    public static int getAnnotationsFilter() { return get().getInt("annotations_filter", 1); }
    public static void setAnnotationsFilter(int code) { get().edit().putInt("annotations_filter", code).apply(); }

    public static long getLastNewsSyncTime() {
        return get().getLong(KEY_LAST_NEWS_SYNC, 0);
    }

    public static void setLastNewsSyncTime(long time) {
        get().edit().putLong(KEY_LAST_NEWS_SYNC, time).apply();
    }

    /** The name a shared annotation group shows: the one used last, else the reader's name. */
    public static String formatShareName(ReaderAccount account) {
        String saved = get().getString(KEY_SHARE_NAME, null);
        if (!TextUtils.isEmpty(saved)) {
            return saved;
        }
        String name = account == null ? null : account.getUserName();
        return name == null ? "" : name;
    }

    public static void saveShareName(String name) {
        get().edit().putString(KEY_SHARE_NAME, name).apply();
    }
}

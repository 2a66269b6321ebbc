package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;

import org.json.JSONObject;

/**
 * The reader account signed in on this installation (App.getReaderAccount()),
 * kept in its own preferences file so that it outlasts a restart of the app.
 */
public class ReaderAccount {

    /**
     * Renaming this file leaves an already stored account behind, and getLogin then returns null.
     */
    private static final String FILE_NAME = "reader_account";

    private final SharedPreferences prefs;

    public ReaderAccount(Context context) {
        // MODE_PRIVATE: the file is readable only by this app.
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** The login; null when no reader is signed in. */
    public String getLogin() {
        return prefs.getString("login", null);
    }

    public String getUserName() {
        return prefs.getString("userName", null);
    }

    public String getEmail() {
        return prefs.getString("email", null);
    }

    public long getReaderId() {
        // 0 when no reader is stored.
        return prefs.getLong("readerId", 0);
    }

    /** The password the reader signed in with (needed for the device list and a password change). */
    public String getPassword() {
        return prefs.getString("password", null);
    }

    /** How the reader signed in; SocialNet.NONE for a plain login. Never null. */
    public ReaderLoginProvider getLoginProvider() {
        // A missing type means a plain login (NONE). Any stored name other than OPEN_ID goes to
        // valueOf, which throws IllegalArgumentException for a name that SocialNet lacks.
        String type = prefs.getString("providerType", SocialNet.NONE.name());
        if (SocialNet.OPEN_ID.name().equals(type)) {
            return new ReaderLoginProvider(prefs.getString("providerId", null));
        }
        return new ReaderLoginProvider(SocialNet.valueOf(type));
    }

    /** True while the reader is signed in on the server. */
    public boolean isActive() {
        return prefs.getBoolean("active", false);
    }

    /** Keeps the reader that the server answered to a login (ReaderJson). */
    void signIn(JSONObject reader, String password, ReaderLoginProvider provider) {
        // JSON nulls are stored as null rather than the text "null". A missing login is stored as
        // "", and a missing readerId as 0.
        SharedPreferences.Editor editor = prefs.edit()
                .putString("login", reader.optString("login"))
                .putString("userName", reader.isNull("userName") ? null : reader.optString("userName"))
                .putString("email", reader.isNull("email") ? null : reader.optString("email"))
                .putLong("readerId", reader.optLong("readerId"))
                .putString("password", password)
                .putString("providerType", provider == null ? SocialNet.NONE.name() : provider.getType().name())
                .putString("providerId", provider == null ? null : provider.getProviderId())
                .putBoolean("active", true);
        // commit writes synchronously, so the account is on disk when signIn returns.
        editor.commit();
    }

    void setPassword(String password) {
        prefs.edit().putString("password", password).commit();
    }

    /** The server no longer knows the reader here (login kept for the form), e.g. after an error. */
    void setActive(boolean active) {
        prefs.edit().putBoolean("active", active).commit();
    }

    void clear() {
        // This removes every key, so afterwards getLogin returns null and isActive returns false.
        prefs.edit().clear().commit();
    }
}

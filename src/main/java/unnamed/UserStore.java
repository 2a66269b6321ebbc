package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.softproduct.mylbw.model.Pak;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.List;

/**
 * What the signed-in user holds on this installation (App.getUserStore()): the ids of the PAKs
 * active here, and the auto-sync setting.
 */
public class UserStore {

    private final SharedPreferences prefs;

    public UserStore(Context context) {
        prefs = context.getSharedPreferences("user_store", Context.MODE_PRIVATE);
    }

    /** The codes of the PAKs activated here that are usable (not blocked, not expired). */
    public List<String> getPakIds() {
        List<String> ids = new ArrayList<>();
        for (Pak pak : App.getDocumentStore().getPaks()) {
            if (pak.isActivated() && pak.isValid() && !pak.isBlocked()) {
                ids.add(pak.getLogin());
            }
        }
        return ids;
    }

    public void setAutoSync(boolean autoSync) {
        prefs.edit().putBoolean("autoSync", autoSync).apply();
    }

    /** Keeps the id that this installation is known by at the server. */
    public void setClientId(String clientId) {
        Preferences.setClientId(clientId);
    }
}

package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.softproduct.mylbw.model.ReaderProvider;

import de.welralia.lookup.App;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The sign-in providers that the server offers, with their icons (App.getReaderManager()), and the
 * reader events of the provider and registration calls. Listeners are called on the main thread.
 */
public class ReaderEventSource {

    public interface ReaderEventListener {
        /** The icon of the provider {@code providerId} has arrived. */
        default void onProviderUpdated(String providerId) {
        }

        default void onProviderFailed(String providerId, ApiException e) {
        }

        /** The provider list has been loaded. */
        default void onProvidersChanged() {
        }

        default void onRequestFailed(ApiException e) {
        }

        default void onRegistrationFailed(ApiException e) {
        }

        default void onReaderLinked(String login, String email, String provider) {
        }

        default void onReaderRegistered(String login, String email, String provider) {
        }
    }

    /**
     * A single thread, so the provider load and its icon downloads run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a listener add or remove listeners while a notification runs.
     */
    private final List<ReaderEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile List<ReaderProvider> providers;
    private volatile boolean loading;

    /** The providers known so far (empty until the first load has answered; that load starts here). */
    public List<ReaderProvider> getProviders() {
        // The volatile field is read once, so the null check and the copy use the same list.
        // Callers get a copy they may change freely.
        List<ReaderProvider> current = providers;
        // After a failed load providers stays null, so the next call starts a new load.
        if (current == null) {
            load();
            return new ArrayList<>();
        }
        return new ArrayList<>(current);
    }

    /**
     * synchronized together with the loading flag: however many callers arrive, only one load is
     * queued at a time.
     */
    private synchronized void load() {
        if (loading) {
            return;
        }
        loading = true;
        executor.execute(() -> {
            try {
                JSONArray array = App.getApiClient().getProviders();
                List<ReaderProvider> loaded = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    loaded.add(ReaderProvider.fromJson(array.optJSONObject(i)));
                }
                // The list is published before onProvidersChanged, so listeners read the new list
                // there. The icons follow, one event each.
                providers = loaded;
                notifyListeners(ReaderEventListener::onProvidersChanged);
                // Icons are kept as files/providers/<id>.png and rewritten on every load.
                File dir = new File(App.getContext().getFilesDir(), "providers");
                dir.mkdirs();
                for (ReaderProvider provider : loaded) {
                    final String id = provider.getProviderId();
                    File icon = new File(dir, id + ".png");
                    try {
                        App.getApiClient().downloadProviderIcon(id, icon);
                        // This sets the path on the shared provider object, so lists copied
                        // earlier see it too.
                        provider.setIconPath(icon.getPath());
                        notifyListeners(l -> l.onProviderUpdated(id));
                    } catch (ApiException e) {
                        notifyListeners(l -> l.onProviderFailed(id, e));
                    }
                }
            } catch (ApiException e) {
                notifyListeners(l -> l.onRequestFailed(e));
            } finally {
                // The flag is cleared in finally, so an unchecked exception does not block later
                // loads.
                loading = false;
            }
        });
    }

    void notifyRegistered(String login, String email, String provider) {
        notifyListeners(l -> l.onReaderRegistered(login, email, provider));
    }

    private interface Event {
        void send(ReaderEventListener listener);
    }

    private void notifyListeners(Event event) {
        // Listeners are read when the post runs, so a listener added between the event and its
        // delivery gets it as well.
        mainHandler.post(() -> {
            for (ReaderEventListener listener : listeners) {
                event.send(listener);
            }
        });
    }

    public void addListener(ReaderEventListener listener) {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ReaderEventListener listener) {
        listeners.remove(listener);
    }
}

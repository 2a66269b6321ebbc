package unnamed;

import de.welralia.lookup.App;

/**
 * The reader's connection job (App.getTaskStore().getReaderConnection()): STARTED while the login
 * store syncs the account's data with the server, IDLE otherwise. Each change is published on
 * App.getEventHub().getReaderEvents().
 */
public class ReaderConnection {

    public enum ConnectionState {
        IDLE,
        STARTED
    }

    /**
     * volatile, so a thread other than the setter sees the latest state.
     */
    private volatile ConnectionState state = ConnectionState.IDLE;

    public ConnectionState getState() {
        return state;
    }

    void setState(ConnectionState state) {
        // The state is set before publishing, so listeners that call getState see the new value.
        // Without a hub nothing is published.
        this.state = state;
        EventHub hub = App.getEventHub();
        if (hub != null) {
            hub.getReaderEvents().publish(this);
        }
    }
}

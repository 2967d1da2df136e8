package com.pelnemex.recordmodule.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process event hub of the record process: the controller posts an event id with its data
 * (for example 259 with true/false for pause/resume) and every registered listener receives it.
 */
public class ListenerRegistry {

    public interface Listener {
        /**
         * The type of data depends on id, so receivers must check id before casting.
         */
        void onChanged(int id, Object data);
    }

    /**
     * Listeners are added and removed from service threads while events are sent from the
     * controller's thread, so iteration works on a snapshot.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private static class SingletonHolder {
        public static final ListenerRegistry INSTANCE = new ListenerRegistry();
    }

    private ListenerRegistry() {
    }

    public static ListenerRegistry getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        // Removes only the first occurrence if the listener was added more than once.
        listeners.remove(listener);
    }

    public void notifyListeners(int id, Object data) {
        // Runs on the caller's thread, one listener after another. A listener removed during the
        // loop still gets this event, and one added twice gets it twice.
        for (Listener listener : listeners) {
            listener.onChanged(id, data);
        }
    }
}

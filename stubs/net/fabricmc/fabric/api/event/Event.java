// Stand-in for the Fabric API's Event: the listeners registered for one event, fired by the game stand-in.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Event<T> {
    private static final List<Event<?>> ALL = new ArrayList<>();
    private final List<T> listeners = new ArrayList<>();

    public Event() {
        ALL.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public void fire(Consumer<T> call) {
        listeners.forEach(call);
    }

    /** Forgets every listener of every event, as a fresh start of the game does. */
    public static void clearAll() {
        ALL.forEach(event -> event.listeners.clear());
    }
}

// Stand-in for Fabric API's Event: registered listeners, called through one invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> handlers = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** {@code combine} makes the invoker that calls every handler registered at the time of the call. */
    public Event(Function<List<T>, T> combine) {
        this.invoker = combine.apply(handlers);
    }

    public void register(T listener) {
        handlers.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}

// Stand-in for Fabric API's ServerLifecycleEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Only the four start and stop events here, unlike Fabric API, which also has data pack reload
 * events.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(hs -> s -> hs.forEach(h -> h.onServerStarting(s)));
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(hs -> s -> hs.forEach(h -> h.onServerStarted(s)));
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(hs -> s -> hs.forEach(h -> h.onServerStopping(s)));
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(hs -> s -> hs.forEach(h -> h.onServerStopped(s)));

    private ServerLifecycleEvents() {
    }

    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}

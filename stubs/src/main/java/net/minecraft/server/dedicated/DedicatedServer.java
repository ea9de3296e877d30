// Stand-in for Minecraft's DedicatedServer: pause-when-empty-seconds from server.properties (default 60).
package net.minecraft.server.dedicated;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    private int pauseWhenEmptySeconds = 60;

    public DedicatedServer(Path worldDir) {
        super(worldDir);
    }

    @Override
    public int pauseWhenEmptySeconds() {
        // Returns the stored field (60 unless the setter changed it) instead of reading
        // server.properties as the real server does.
        return pauseWhenEmptySeconds;
    }

    public void setPauseWhenEmptySeconds(int seconds) {
        pauseWhenEmptySeconds = seconds;
    }
}

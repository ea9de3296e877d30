package tamir.simpleaddons.paper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.paper.PaperServer;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.util.Json;

/** Runs the stand-in Paper server as the launcher does, feeds it console lines and collects its output. */
final class Host implements AutoCloseable {
    private final List<String> lines = new ArrayList<>();
    private final PaperServer server;

    Host(Path dir, boolean simpleEco) {
        // Ticks of 10 ms: "wait 1" passes 20 ticks in a fifth of a second.
        server = new PaperServer(dir, simpleEco, 10, line -> {
            synchronized (lines) {
                lines.add(line);
            }
        });
        server.start();
    }

    /** Runs the lines as typed at the console; returns what the server printed meanwhile. */
    String run(String... console) throws InterruptedException {
        int from;
        synchronized (lines) {
            from = lines.size();
        }
        for (String l : console) server.submit(l);
        server.awaitIdle();
        synchronized (lines) {
            return String.join("\n", lines.subList(from, lines.size()));
        }
    }

    /** Writes config.json before the start, as an admin edits it: the defaults with this change. */
    static void config(Path dir, Consumer<AddonConfig> change) throws IOException {
        AddonConfig c = AddonConfig.defaults();
        change.accept(c);
        Path file = dir.resolve("plugins/SimpleAddons/config.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, Json.GSON.toJson(c));
    }

    /** The entity id a spawn line printed. */
    static String id(String out) {
        Matcher m = Pattern.compile("spawned: id (\\d+)").matcher(out);
        if (!m.find()) throw new AssertionError(out);
        return m.group(1);
    }

    String all() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    @Override
    public void close() throws InterruptedException {
        server.submit("stop");
        server.join();
    }
}

package tamir.simpleaddons.paper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.paper.PaperServer;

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

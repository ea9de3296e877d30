// Stand-in for the Paper server launcher: starts the in-memory server of PaperServer with the
// add-on on the class path and feeds it console lines from standard input.
package host.paper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class PaperLauncher {
    private PaperLauncher() {
    }

    /** Arguments: [--dir DIR] [--no-simpleeco]. End of input or "stop" shuts the server down. */
    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run/paper");
        boolean eco = true;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[++i]);
                case "--no-simpleeco" -> eco = false;
                default -> throw new IllegalArgumentException("Usage: PaperLauncher [--dir DIR] [--no-simpleeco]");
            }
        }
        PaperServer server = new PaperServer(dir, eco, 50, System.out::println);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            server.submit(line);
            if (line.trim().equals("stop")) break;
        }
        server.submit("stop");
        server.join();
        System.exit(0);
    }
}

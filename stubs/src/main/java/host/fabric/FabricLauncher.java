// Stand-in for Fabric Loader (launcher): reads fabric.mod.json, applies the mixin configs, starts the stand-in server.
package host.fabric;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.objectweb.asm.tree.AnnotationNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for Fabric Loader's part on the Fabric stand-in server: reads the add-on's
 * {@code fabric.mod.json}, applies its mixin configs with sponge-mixin and MixinExtras to the
 * classes of a child-first game class loader, then hands over to {@code host.fabric.game.GameHost}.
 * Arguments: {@code [--dir DIR] [--no-schooleco]}.
 */
public final class FabricLauncher {
    /** The class names of the mod's {@code main} entrypoints. */
    private static List<String> entrypoints;

    private FabricLauncher() {
    }

    public static void main(String[] args) {
        Path dir = Path.of("run/fabric");
        boolean companion = true;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) dir = Path.of(args[++i]);
            else if (args[i].equals("--no-schooleco")) companion = false;
            else fail("usage: FabricLauncher [--dir DIR] [--no-schooleco]", null);
        }
        try {
            ClassLoader game = start();
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            Thread.currentThread().setContextClassLoader(game);
            Class.forName("host.fabric.game.GameHost", true, game)
                    .getMethod("run", Path.class, boolean.class, List.class, BufferedReader.class)
                    .invoke(null, dir, companion, entrypoints, console);
        } catch (InvocationTargetException e) {
            fail("the server failed", e.getCause());
        } catch (Throwable e) {
            fail("the start failed", e);
        }
        System.exit(0);
    }

    /** Reads fabric.mod.json, starts Mixin with the mod's configs and checks every mixin applies. */
    private static ClassLoader start() throws Exception {
        JsonObject mod;
        try (InputStream in = FabricLauncher.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("no fabric.mod.json on the class path");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        entrypoints = names(mod.getAsJsonObject("entrypoints").getAsJsonArray("main"), "value");
        List<String> configs = names(mod.getAsJsonArray("mixins"), "config");
        log("Loading mod " + mod.get("id").getAsString() + " with mixin configs " + configs);

        MixinBootstrap.init();
        configs.forEach(Mixins::addConfiguration);
        FabricMixinService service = (FabricMixinService) MixinService.getService();
        GameClassLoader loader = new GameClassLoader(FabricLauncher.class.getClassLoader(), service, service.createTransformer());
        MixinExtrasBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        FabricMixinService.enterDefaultPhase();
        FabricMixinService.gameLoader = loader;

        // Loading the first game class selects the configs; then every target is loaded now, so
        // a mixin that fails stops the start here and not at the first use of its target.
        Set<Config> added = Set.copyOf(Mixins.getConfigs()); // the queue empties on selection
        Class.forName("host.fabric.game.GameHost", false, loader);
        for (Config config : added) {
            for (String target : config.getConfig().getTargets()) {
                try {
                    Class.forName(target, false, loader);
                } catch (ClassNotFoundException absent) {
                    // only a @Pseudo mixin gets this far with a target that is not there
                }
            }
        }
        List<String> applied = new ArrayList<>();
        for (String name : configs) {
            if (added.stream().noneMatch(c -> c.getName().equals(name))) {
                throw new IllegalStateException("mixin config " + name + " could not be read");
            }
            for (String mixin : declaredMixins(service, name)) {
                // Mixin records a mixin that applied under the mixin's own name
                if (Mixins.getMixinsForClass(mixin).isEmpty() && !isPseudo(service, mixin)) {
                    throw new IllegalStateException("mixin " + mixin + " of " + name + " did not apply");
                }
                String simple = mixin.substring(mixin.lastIndexOf('.') + 1);
                applied.add(Mixins.getMixinsForClass(mixin).isEmpty() ? simple + " (target absent)" : simple);
            }
        }
        log("Applied " + applied.size() + " mixins: " + applied);
        return loader;
    }

    /** The mixins a config lists for every side and for the server. */
    private static List<String> declaredMixins(FabricMixinService service, String config) throws Exception {
        JsonObject json;
        try (InputStream in = service.getResourceAsStream(config)) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString() + ".";
        List<String> out = new ArrayList<>();
        for (String side : new String[] {"mixins", "server"}) {
            if (json.has(side)) names(json.getAsJsonArray(side), null).forEach(m -> out.add(pkg + m));
        }
        return out;
    }

    private static boolean isPseudo(FabricMixinService service, String mixin) throws Exception {
        List<AnnotationNode> annotations = service.getClassNode(mixin).invisibleAnnotations;
        return annotations != null && annotations.stream().anyMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Pseudo;"));
    }

    /** The strings of a JSON list whose items are strings or objects holding the string under {@code key}. */
    private static List<String> names(Iterable<JsonElement> list, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : list) out.add(e.isJsonObject() ? e.getAsJsonObject().get(key).getAsString() : e.getAsString());
        return out;
    }

    private static void log(String line) {
        System.out.println("[FabricLauncher] " + line);
    }

    private static void fail(String what, Throwable cause) {
        Throwable root = cause;
        while (root != null && root.getCause() != null) root = root.getCause();
        System.err.println("[FabricLauncher] Stopped: " + what + (root == null ? "" : ": " + root));
        if (cause != null) cause.printStackTrace();
        System.exit(1);
    }
}

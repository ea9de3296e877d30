// Stand-in for the Paper API (org.bukkit.plugin.java.JavaPlugin): a plugin's name, data folder, logger and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    /** Done by the server's plugin loader before onEnable: name, folder, log output, plugin.yml commands. */
    public final void init(Server server, String name, File dataFolder, Collection<String> commandNames, Consumer<String> out) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        for (String c : commandNames) commands.put(c, new PluginCommand(c, this));
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel() == Level.INFO ? "" : r.getLevel().getName() + ": ";
                StringWriter trace = new StringWriter();
                if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(trace));
                out.accept("[" + name + "] " + level + r.getMessage() + (trace.toString().isEmpty() ? "" : "\n" + trace.toString().stripTrailing()));
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    public void onEnable() { }
    public void onDisable() { }

    @Override public String getName() { return name; }
    @Override public boolean isEnabled() { return enabled; }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String n) { return commands.get(n); }
    public Collection<PluginCommand> commands() { return commands.values(); }

    /** Used by the plugin manager: runs onEnable or onDisable. */
    public final void setEnabled(boolean on) {
        if (on == enabled) return;
        if (on) {
            enabled = true;
            onEnable();
        } else {
            // onDisable runs while isEnabled still returns true here; Bukkit clears the flag
            // before calling onDisable.
            onDisable();
            enabled = false;
        }
    }
}

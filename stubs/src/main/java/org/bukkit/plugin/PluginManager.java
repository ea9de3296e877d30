// Stand-in for the Paper API (org.bukkit.plugin.PluginManager): plugins by name and event dispatch to @EventHandler methods
// by priority, honouring ignoreCancelled.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Registered(Plugin plugin, Listener listener, Method method, EventHandler spec) { }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registered> handlers = new ArrayList<>();

    public synchronized void addPlugin(Plugin p) { plugins.put(p.getName(), p); }
    public synchronized Plugin getPlugin(String name) { return plugins.get(name); }
    public synchronized List<Plugin> getPlugins() { return new ArrayList<>(plugins.values()); }

    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Registration is accepted from a disabled plugin here, where Bukkit throws
        // IllegalPluginAccessException; such handlers are only skipped at dispatch.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            // Badly shaped handlers are skipped silently here; Bukkit logs each one as an invalid
            // signature.
            if (spec == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Registered(plugin, listener, m, spec));
        }
    }

    public void callEvent(Event event) {
        List<Registered> all;
        synchronized (this) {
            all = new ArrayList<>(handlers);
        }
        for (EventPriority priority : EventPriority.values()) {
            for (Registered r : all) {
                if (r.spec().priority() != priority || !r.plugin().isEnabled()
                        || !r.method().getParameterTypes()[0].isInstance(event)) continue;
                if (r.spec().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
                try {
                    r.method().invoke(r.listener(), event);
                } catch (InvocationTargetException e) {
                    // An exception from a plugin that is not a JavaPlugin is dropped without a log
                    // here; Bukkit logs every one.
                    if (r.plugin() instanceof JavaPlugin jp) {
                        jp.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                                + " to " + r.plugin().getName(), e.getCause());
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public void enablePlugin(Plugin p) {
        if (p.isEnabled()) return;
        ((JavaPlugin) p).setEnabled(true);
        callEvent(new PluginEnableEvent(p));
    }

    /** onDisable, its tasks cancelled and its handlers dropped, then PluginDisableEvent. */
    public void disablePlugin(Plugin p) {
        if (!p.isEnabled()) return;
        ((JavaPlugin) p).setEnabled(false);
        Bukkit.getServer().getScheduler().cancelTasks(p);
        synchronized (this) {
            handlers.removeIf(r -> r.plugin() == p);
        }
        callEvent(new PluginDisableEvent(p));
    }
}

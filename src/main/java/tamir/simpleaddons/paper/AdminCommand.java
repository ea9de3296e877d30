/*
 * Handles the admin command and its tab completion. onCommand checks permission first and then
 * hands off to run, which dispatches on the lower-cased first argument. Any Throwable from run is
 * reported once through the plugin and echoed to the sender instead of reaching the server. status
 * builds the console readout from balancer, optimizer, monitor, villager and keeper state, and
 * prints placeholders while no report or sample exists yet.
 */
package tamir.simpleaddons.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import tamir.simpleaddons.core.config.AddonConfig;
import tamir.simpleaddons.core.economy.EconomyReport;
import tamir.simpleaddons.core.economy.HealthScore;
import tamir.simpleaddons.core.optimize.PerformanceSample;
import tamir.simpleaddons.core.service.BalancerService;

/**
 * The master on/off switch and single entry point, guarded by {@code simpleaddons.admin}.
 * With no arguments a player gets the graphical admin panel and the console gets a status
 * readout; {@code on}/{@code off} flip every feature at once, and {@code status} opens the
 * status page for players or prints the readout for the console.
 */
final class AdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Suggestions come out in this order, filtered by the typed prefix.
     */
    private static final List<String> OPTIONS = List.of("on", "off", "status");

    private final SimpleAddonsPlugin plugin;

    AdminCommand(SimpleAddonsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.isAdmin(sender)) {
            Texts.send(sender, "You need the simpleaddons.admin permission.", Texts.BAD);
            // Returning true on every path keeps Bukkit from also printing the command's usage
            // text.
            return true;
        }
        try {
            run(sender, label, args);
        } catch (Throwable t) {
            // The failure is keyed by the subcommand, or "panel" when there are no arguments, so
            // repeats of the same failure share one key.
            plugin.failOnce("command " + (args.length == 0 ? "panel" : args[0]), t);
            Texts.send(sender, "The command failed: " + t.getMessage(), Texts.BAD);
        }
        return true;
    }

    private void run(CommandSender sender, String label, String[] args) {
        // Locale.ROOT keeps "ON" matching "on" under any default locale; no arguments gives the
        // empty string, which selects the panel case.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "" -> {
                if (sender instanceof Player player) {
                    AdminMenu.open(plugin, player, AdminMenu.Page.MAIN);
                } else {
                    status(sender, label);
                }
            }
            case "on", "off" -> {
                boolean enable = "on".equals(sub);
                // A false result means nothing changed, so the only reply is the "already" notice.
                if (!plugin.setEnabled(enable, sender.getName())) {
                    Texts.send(sender, "Simple Eco Addons is already " + (enable ? "ON" : "OFF") + ".", Texts.VALUE);
                }
            }
            case "status" -> {
                if (sender instanceof Player player) {
                    AdminMenu.open(plugin, player, AdminMenu.Page.STATUS);
                } else {
                    status(sender, label);
                }
            }
            default -> Texts.send(sender,
                    "Use /" + label + " (panel), /" + label + " status, or /" + label + " on|off.", Texts.BAD);
        }
    }

    /** The console-friendly readout. */
    private void status(CommandSender s, String label) {
        BalancerService b = plugin.balancer();
        // h is null until a first analysis has produced a report, and the health line then shows
        // the collecting placeholder.
        HealthScore h = b.lastReport().map(EconomyReport::health).orElse(null);
        PerformanceSample p = plugin.optimizer().monitor().latest().orElse(null);
        AddonConfig c = plugin.config();
        boolean on = plugin.settings().enabled;

        Texts.send(s, "Simple Eco Addons: " + (on ? "ON" : "OFF"), on ? Texts.GOOD : Texts.BAD);
        // Without Simple Eco the economy lines below still print, but the text says the features
        // are inert.
        Texts.send(s, "Simple Eco: " + (plugin.ecoReady() ? "found" : "not found (economy features inert)"),
                plugin.ecoReady() ? Texts.GOOD : Texts.BAD);
        Texts.send(s, "Emerald rate: " + plugin.money(b.rate()) + " per emerald (" + b.state().label() + ")",
                Texts.VALUE);
        Texts.send(s, "Health: " + (h == null ? Texts.COLLECTING : h.score() + " / 100 — " + h.label()), Texts.VALUE);
        Texts.send(s, "Money-only villagers: " + (c.features.moneyOnlyVillagers ? "ON" : "OFF") + "  Open trade screens: "
                + plugin.villagers().openScreens(), Texts.VALUE);
        Texts.send(s, "Optimization: " + plugin.optimizer().level().title()
                + " (" + c.optimizer.mode + ")", Texts.VALUE);
        // With no performance sample yet, the whole line collapses to the collecting text;
        // otherwise addon time gets three decimals with a dot separator.
        Texts.send(s, p == null ? "TPS/MSPT: Collecting..."
                : "TPS " + Texts.dec(p.tps()) + " | MSPT " + Texts.dec(p.mspt())
                + " ms | addon " + String.format(Locale.ROOT, "%.3f", plugin.monitor().addonMsPerTick()) + " ms/tick", Texts.VALUE);
        // The keeper gets the current wall-clock time so its lines can show time-relative values.
        for (String l : plugin.keeper().statusLines(System.currentTimeMillis())) {
            Texts.send(s, l, Texts.VALUE);
        }
        Texts.send(s, "In game: /" + label + " opens the admin panel. /" + label + " on|off switches everything.", Texts.INFO);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-admins get no suggestions, so the subcommands stay hidden from them.
        if (!plugin.isAdmin(sender)) {
            return List.of();
        }
        if (args.length == 1) {
            // For example "o" yields on and off, "of" yields only off, and an empty argument
            // yields all three.
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (String o : OPTIONS) {
                if (o.startsWith(prefix)) {
                    out.add(o);
                }
            }
            return out;
        }
        // Only the first argument has suggestions.
        return List.of();
    }
}

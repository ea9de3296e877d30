package tamir.simpleaddons.fabric.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import tamir.simpleaddons.fabric.FabricAddon;
import tamir.simpleaddons.fabric.Permissions;
import tamir.simpleaddons.fabric.Reports;
import tamir.simpleaddons.fabric.menu.AdminMenu;

/**
 * The {@code /simpleaddons} (alias {@code /sa}) admin tree. Everything here is guarded
 * by {@link Permissions#isAdmin} in the tree roots so it never appears in tab-complete for a plain
 * player. The single switch is {@code <on|off>}, which delegates to
 * {@link FabricAddon#setEnabled}.
 */
public final class AdminCommands {

    private AdminCommands() { }

    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // Both names get a full copy of the tree, so each one's console hint shows the name that
        // was typed.
        for (final String name : List.of("simpleaddons", "sa")) {
            dispatcher.register(tree(name));
        }
    }

    private static LiteralArgumentBuilder<CommandSourceStack> tree(final String name) {
        // The permission check on the root also hides and blocks every subcommand.
        return Commands.<CommandSourceStack>literal(name)
            .requires(Permissions::isAdmin)
            // Bare /sa: opens the in-game panel (status text when run from console).
            .executes(ctx -> openPanel(ctx, name))
            // /sa on|off - the master switch.
            .then(Commands.literal("on").executes(ctx -> master(ctx, true)))
            .then(Commands.literal("off").executes(ctx -> master(ctx, false)))
            // /sa status - straight to the status page instead of the main page.
            .then(Commands.literal("status").executes(ctx -> status(ctx, name)));
    }

    /** /sa status - opens the status page in-game; console keeps the text dump. */
    private static int status(final CommandContext<CommandSourceStack> ctx, final String name) {
        final ServerPlayer player = ctx.getSource().getPlayer();
        // With no player, for example on the console, the text dump is shown instead of a menu.
        if (player == null) return openPanel(ctx, name);
        AdminMenu.open(player, AdminMenu.Page.STATUS);
        return Command.SINGLE_SUCCESS;
    }

    /** Bare /sa - admin menu for players, the status text for the console. */
    private static int openPanel(final CommandContext<CommandSourceStack> ctx, final String name) {
        final ServerPlayer player = ctx.getSource().getPlayer();
        if (player != null) {
            AdminMenu.open(player, AdminMenu.Page.MAIN);
            return Command.SINGLE_SUCCESS;
        }
        for (final String t : Reports.status()) {
            ctx.getSource().sendSuccess(() -> Component.literal("\u00A77" + t), false);
        }
        ctx.getSource().sendSuccess(() -> Component.literal(
            "\u00A77In game: /" + name + " opens the admin panel. /" + name + " on|off switches everything."), false);
        return Command.SINGLE_SUCCESS;
    }

    /** /sa <on|off> - the master switch, through the shared setEnabled path. */
    private static int master(final CommandContext<CommandSourceStack> ctx, final boolean on) {
        // Only a false return, taken here to mean the state was already set, gets a reply from
        // this method. The source's text name is passed along as the one who switched.
        if (!FabricAddon.INSTANCE.setEnabled(on, ctx.getSource().getTextName())) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                "\u00A76[Simple Eco Addons] \u00A7rSimple Eco Addons is already " + (on ? "ON" : "OFF") + "."), false);
        }
        // Reports success even when nothing changed.
        return Command.SINGLE_SUCCESS;
    }
}

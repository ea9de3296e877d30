// Stand-in for Minecraft's /list command.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public final class ListPlayersCommand {
    private ListPlayersCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the bare list literal is registered here; the real command also has a "list uuids"
        // form.
        dispatcher.register(Commands.literal("list").executes(ctx -> listPlayers(ctx.getSource())));
    }

    private static int listPlayers(CommandSourceStack source) {
        return format(source, ServerPlayer::getName);
    }

    private static int format(CommandSourceStack source, Function<ServerPlayer, Component> name) {
        PlayerList list = source.getServer().getPlayerList();
        List<ServerPlayer> players = list.getPlayers();
        StringBuilder names = new StringBuilder();
        for (ServerPlayer p : players) {
            if (names.length() > 0) names.append(", ");
            names.append(name.apply(p).getString());
        }
        String text = "There are " + players.size() + " of a max of " + list.getMaxPlayers() + " players online: " + names;
        source.sendSuccess(() -> Component.literal(text), false);
        return players.size();
    }
}

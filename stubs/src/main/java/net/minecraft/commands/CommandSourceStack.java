// Stand-in for Minecraft's CommandSourceStack: who runs a command, and where its replies go.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final CommandSource source;
    private final ServerPlayer player;
    private final String textName;
    private final MinecraftServer server;

    public CommandSourceStack(CommandSource source, ServerPlayer player, String textName, MinecraftServer server) {
        this.source = source;
        this.player = player;
        this.textName = textName;
        this.server = server;
    }

    /** The player behind the command, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    public CommandSourceStack withSource(CommandSource other) {
        return new CommandSourceStack(other, player, textName, server);
    }

    /**
     * informAdmins is ignored here, while Minecraft also shows the message to operators when it is
     * true.
     */
    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        if (source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}

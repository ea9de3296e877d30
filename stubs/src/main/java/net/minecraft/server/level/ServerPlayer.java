// Stand-in for Minecraft's ServerPlayer: a player on the server with its connection, game mode and open screen.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private ClientInformation clientInformation;
    private GameType gameMode = GameType.SURVIVAL;
    private boolean disconnected;
    private boolean isChangingDimension;
    private int containerCounter;
    private Component containerTitle;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(EntityTypes.PLAYER, level, profile);
        this.server = server;
        this.clientInformation = info;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public void updateOptions(ClientInformation info) {
        clientInformation = info;
    }

    public NameAndId nameAndId() {
        return new NameAndId(getUUID(), getGameProfile().name());
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Ignores the client's chat visibility setting, which the real method checks before
        // sending.
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, false));
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, this, getGameProfile().name(), server);
    }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        // Only stores the mode; the real method also updates the client, the player's abilities
        // and the player list.
        gameMode = mode;
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    /** The stand-in kicks no idle player. */
    public void resetLastActionTime() {
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void markDisconnected() {
        disconnected = true;
    }

    public boolean isChangingDimension() {
        return isChangingDimension;
    }

    /** The client confirmed it arrived in the new dimension. */
    public void hasChangedDimension() {
        isChangingDimension = false;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relative, float yRot, float xRot,
                           boolean resetCamera) {
        if (level != level()) {
            level().removeEntity(this);
            level.addNewPlayer(this);
            isChangingDimension = true;
        }
        snapTo(x, y, z, yRot, xRot);
        level.getChunkSource().move(this);
    }

    /** Opens a screen; empty when the provider makes no menu. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        containerTitle = provider.getDisplayName();
        return OptionalInt.of(containerCounter);
    }

    /** The title of the open screen, or null for the player's own inventory. */
    public Component containerTitle() {
        return containerMenu == inventoryMenu ? null : containerTitle;
    }

    public void closeContainer() {
        AbstractContainerMenu open = containerMenu;
        // Sends no close packet to the client, unlike the real method.
        containerMenu = inventoryMenu;
        if (open != inventoryMenu) open.removed(this);
    }

    /** A screen that is no longer valid (too far, villager gone) closes. */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }
}

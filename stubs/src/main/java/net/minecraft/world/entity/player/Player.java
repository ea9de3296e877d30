// Stand-in for Minecraft's Player: profile, inventory, open menu and statistics.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final Map<Identifier, Integer> stats = new HashMap<>();

    protected Player(EntityType<?> type, Level level, GameProfile profile) {
        super(type, level);
        this.gameProfile = profile;
        this.uuid = profile.id();
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    public abstract boolean isSpectator();

    public void awardStat(Identifier stat) {
        stats.merge(stat, 1, Integer::sum);
    }

    public int getStat(Identifier stat) {
        return stats.getOrDefault(stat, 0);
    }

    /** Drops the stack at the player's feet; it can be picked up after two seconds. */
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) return null;
        // Spawns at the feet with no motion and ignores randomly, where Minecraft drops from just
        // below the eyes and throws the item forward, or in a random direction if randomly is set.
        ItemEntity e = new ItemEntity(level(), getX(), getY(), getZ(), stack.copy());
        e.setPickUpDelay(40);
        stack.setCount(0);
        level().addFreshEntity(e);
        return e;
    }
}

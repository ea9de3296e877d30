// Stand-in for Minecraft's Entity: position, id, flags, name, riding and removal.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class Entity {
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_WITH_PLAYER
    }

    /**
     * A plain static counter; the real class draws ids from an atomic counter.
     */
    private static int nextId = 1;

    private final int id = nextId++;
    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private double dx;
    private double dy;
    private double dz;
    private RemovalReason removalReason;
    private Component customName;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean silent;
    private boolean invisible;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public BlockPos blockPosition() {
        return new BlockPos(getBlockX(), getBlockY(), getBlockZ());
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public AABB getBoundingBox() {
        double w = type.getWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.getHeight(), z + w);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double a = x - ox;
        double b = y - oy;
        double c = z - oz;
        return a * a + b * b + c * c;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        level.removeEntity(this);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public Component getName() {
        // Falls back to the type's registry path as literal text; the real entity uses the type's
        // translatable description.
        return customName != null ? customName
                : Component.literal(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type).path());
    }

    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean v) {
        invulnerable = v;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean v) {
        noGravity = v;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean v) {
        silent = v;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean v) {
        invisible = v;
    }

    /** Nothing rides anything in the stand-in world. */
    public boolean isPassenger() {
        return false;
    }

    public boolean isVehicle() {
        return false;
    }

    public void tick() {
        tickCount++;
        // The real Entity.tick moves nothing by itself; here any entity with motion drifts, slows
        // by 0.9 a tick, falls by 0.04 unless it has no gravity, and stops at the MOTION_BLOCKING
        // height.
        if (dx != 0 || dy != 0 || dz != 0) {
            setPos(x + dx, y + dy, z + dz);
            dx *= 0.9;
            dz *= 0.9;
            dy = noGravity ? dy * 0.9 : dy - 0.04;
            int ground = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, getBlockX(), getBlockZ());
            if (y <= ground) {
                y = ground;
                dx = dy = dz = 0;
            }
        }
    }

    /** A right-click with {@code hand}: a named name tag names the entity; nothing else happens. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        // The real Entity.interact simply passes; there the name tag item applies a name through
        // its own interaction logic.
        ItemStack held = player.getMainHandItem();
        if (held.is(Items.NAME_TAG) && held.has(DataComponents.CUSTOM_NAME) && !(this instanceof Player)) {
            setCustomName(held.get(DataComponents.CUSTOM_NAME));
            held.shrink(1);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}

/*
 * Gives other code access to the connection that a server packet listener holds, by casting a
 * ServerCommonPacketListenerImpl to this interface.
 */
package tamir.simpleaddons.fabric.keeper.mixin;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link ServerCommonPacketListenerImpl}'s private {@code connection} field.
 */
@Mixin(ServerCommonPacketListenerImpl.class)
public interface ServerCommonPacketListenerImplAccessor {
    /**
     * Mixin generates the getter body; the string must match the target field's name.
     */
    @Accessor("connection")
    Connection simpleaddons$getConnection();
}

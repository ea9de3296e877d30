package tamir.simpleaddons.fabric;

import java.lang.reflect.Method;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Permission checks that work with or without a permission provider.
 *
 * <p>Without one, operator status decides. With the Fabric Permissions API installed,
 * the {@link #ADMIN_NODE} permission decides, defaulting to operator status.
 *
 * <p>The permission API is looked up reflectively so the mod loads cleanly either way.
 */
public final class Permissions {

    /** Permission node checked through the permission API; defaults to operator status. */
    public static final String ADMIN_NODE = "simpleaddons.admin";

    /**
     * check is null when the permission API is unavailable. The lookup happens once, on first use.
     */
    private static Method check;
    private static boolean lookedUp;

    private Permissions() {
    }

    /**
     * From a command source, so it also works for the server console and command blocks,
     * which are always allowed.
     */
    public static boolean isAdmin(CommandSourceStack source) {
        if (source == null) return false;
        ServerPlayer player = source.getPlayer();
        // No player behind the source means the console or a command block.
        if (player == null) return true; // console or command block: always allowed
        return isAdmin(player, source);
    }

    public static boolean isAdmin(ServerPlayer player) {
        return player != null && isAdmin(player, player.createCommandSourceStack());
    }

    private static boolean isAdmin(ServerPlayer player, CommandSourceStack source) {
        // Operator status is worked out first because it is the API's default and the fallback.
        boolean op = player.level().getServer().getPlayerList().isOp(player.nameAndId());
        lookup();
        if (check != null) {
            try {
                // A static method, so the receiver is null. A non-Boolean result falls back to op.
                Object result = check.invoke(null, source, ADMIN_NODE, op);
                if (result instanceof Boolean b) return b;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Fall back to the vanilla answer below.
            }
        }
        return op;
    }

    private static void lookup() {
        if (lookedUp) return;
        // This is marked before the attempt so a failed lookup is never retried.
        lookedUp = true;
        try {
            Class<?> api = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions");
            check = api.getMethod("check", CommandSourceStack.class, String.class, boolean.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            check = null; // Permissions API not installed: operator check only
        }
    }
}

// Stand-in for Fabric Loader's class loader: child-first, passes the game's classes through the Mixin transformer.
package host.fabric;

import java.io.IOException;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for Fabric Loader's part: the child-first class loader of the game. It defines the
 * game's, the companion's and the add-on's classes from the class path bytes passed through the
 * Mixin transformer; everything else (JDK, Mixin, ASM, the launcher) comes from the parent.
 */
final class GameClassLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "com.mojang.", "net.fabricmc.", "tamir.", "host.fabric.game."};

    private final FabricMixinService service;
    private final IMixinTransformer transformer;

    GameClassLoader(ClassLoader parent, FabricMixinService service, IMixinTransformer transformer) {
        super("game", parent);
        this.service = service;
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isOwn(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes;
                try {
                    bytes = service.classBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                bytes = transformer.transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    private static boolean isOwn(String name) {
        for (String prefix : OWN) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}

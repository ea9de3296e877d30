// Stand-in for Minecraft's SoundEvents: the sounds the add-on plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class SoundEvents {
    /**
     * Not registered in any registry here, unlike the real constants.
     */
    public static final SoundEvent VILLAGER_YES = new SoundEvent(Identifier.withDefaultNamespace("entity.villager.yes"));
    public static final SoundEvent VILLAGER_NO = new SoundEvent(Identifier.withDefaultNamespace("entity.villager.no"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = new Holder<>(
            new ResourceKey<>(Identifier.withDefaultNamespace("sound_event"), Identifier.withDefaultNamespace("ui.button.click")),
            new SoundEvent(Identifier.withDefaultNamespace("ui.button.click")));

    private SoundEvents() {
    }
}

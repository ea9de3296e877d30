// Stand-in for the Paper API (org.bukkit.entity.LivingEntity): potion effects, leash.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private boolean leashed;

    public LivingEntity(Location at, EntityType type) {
        super(at, type);
    }

    public boolean addPotionEffect(PotionEffect e) {
        // Any effect of this type is replaced outright, while the game keeps a stronger or longer
        // effect that is already there.
        effects.put(e.getType(), e);
        return true;
    }

    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public boolean isLeashed() { return leashed; }
}

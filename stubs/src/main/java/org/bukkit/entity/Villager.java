// Stand-in for the Paper API (org.bukkit.entity.Villager): profession, level, experience, age and gossip.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.destroystokyo.paper.entity.villager.Reputation;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;

public class Villager extends AbstractVillager {
    public enum Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN,
        MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH;

        public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
    }

    private final Map<UUID, Reputation> gossip = new HashMap<>();
    private Profession profession = Profession.NONE;
    private int level = 1;
    private int experience;
    private boolean adult = true;
    private boolean sleeping;

    public Villager(Location at) {
        super(at, EntityType.VILLAGER);
    }

    public Profession getProfession() { return profession; }
    public void setProfession(Profession p) { profession = p; }
    public int getVillagerLevel() { return level; }
    /**
     * Out-of-range levels are clamped into 1 to 5 here; Paper throws IllegalArgumentException
     * instead.
     */
    public void setVillagerLevel(int l) { level = Math.max(1, Math.min(5, l)); }
    public int getVillagerExperience() { return experience; }
    public void setVillagerExperience(int xp) { experience = xp; }

    public boolean increaseLevel(int amount) {
        if (level >= 5) return false;
        setVillagerLevel(level + amount);
        return true;
    }

    public boolean isAdult() { return adult; }
    public void setAdult(boolean a) { adult = a; }
    /**
     * Always false in this stub, since nothing sets it.
     */
    public boolean isSleeping() { return sleeping; }
    public Reputation getReputation(UUID player) { return gossip.get(player); }
    public void setReputation(UUID player, Reputation r) { gossip.put(player, r); }
}

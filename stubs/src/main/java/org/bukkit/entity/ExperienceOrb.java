// Stand-in for the Paper API (org.bukkit.entity.ExperienceOrb).
package org.bukkit.entity;

import org.bukkit.Location;

public class ExperienceOrb extends Entity {
    private int experience;

    public ExperienceOrb(Location at) {
        super(at, EntityType.EXPERIENCE_ORB);
    }

    public int getExperience() { return experience; }
    public void setExperience(int xp) { experience = xp; }
}

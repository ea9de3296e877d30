// Stand-in for the Paper API (org.bukkit.entity.ExperienceOrb).
package org.bukkit.entity;

import org.bukkit.Location;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(Location at) {
        super(at, EntityType.EXPERIENCE_ORB);
    }

    /** Nobody collects orbs on this server, so the amount goes nowhere. */
    public void setExperience(int xp) { }
}

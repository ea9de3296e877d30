// Stand-in for the Paper API (org.bukkit.entity.WanderingTrader).
package org.bukkit.entity;

import org.bukkit.Location;

public class WanderingTrader extends AbstractVillager {
    public WanderingTrader(Location at) {
        super(at, EntityType.WANDERING_TRADER);
    }
}

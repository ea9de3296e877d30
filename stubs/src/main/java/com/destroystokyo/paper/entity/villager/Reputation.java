// Stand-in for the Paper API (com.destroystokyo.paper.entity.villager.Reputation): one player's gossip values.
package com.destroystokyo.paper.entity.villager;

import java.util.EnumMap;
import java.util.Map;

public class Reputation {
    private final Map<ReputationType, Integer> values = new EnumMap<>(ReputationType.class);

    public int getReputation(ReputationType t) { return values.getOrDefault(t, 0); }
    public void setReputation(ReputationType t, int v) { values.put(t, v); }
}

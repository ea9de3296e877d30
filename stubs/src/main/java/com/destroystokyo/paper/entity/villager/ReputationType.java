// Stand-in for the Paper API (com.destroystokyo.paper.entity.villager.ReputationType): gossip kinds.
package com.destroystokyo.paper.entity.villager;

public enum ReputationType { MAJOR_NEGATIVE, MINOR_NEGATIVE, MINOR_POSITIVE, MAJOR_POSITIVE, TRADING }

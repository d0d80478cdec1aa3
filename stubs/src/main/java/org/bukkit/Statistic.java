// Stand-in for the Paper API, not the real one.
package org.bukkit;

public enum Statistic {
    PLAYER_KILLS, DEATHS, MOB_KILLS
}

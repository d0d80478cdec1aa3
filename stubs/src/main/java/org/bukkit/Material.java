// Stand-in for the Paper API, not the real one: the item types bTpa's menus use.
package org.bukkit;

public enum Material {
    AIR, ARROW, BARRIER, BLACK_STAINED_GLASS_PANE, COMPASS, ENDER_PEARL, GREEN_CONCRETE, PAPER, PLAYER_HEAD, RED_CONCRETE
}

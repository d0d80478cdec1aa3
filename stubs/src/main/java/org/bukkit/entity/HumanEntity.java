// Stand-in for the Paper API, not the real one.
package org.bukkit.entity;

public interface HumanEntity extends Entity {
}

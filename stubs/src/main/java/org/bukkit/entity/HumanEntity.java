// Stand-in for the Paper API: who clicks in an inventory.
package org.bukkit.entity;

public interface HumanEntity {
}

// Stand-in for the Paper API: a player head's meta, which names whose head it is.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public final class SkullMeta extends ItemMeta {
    private OfflinePlayer owningPlayer;

    public boolean setOwningPlayer(OfflinePlayer owningPlayer) {
        this.owningPlayer = owningPlayer;
        return true;
    }
}

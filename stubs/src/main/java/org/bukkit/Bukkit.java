// Stand-in for the Paper API: static access to the one running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static Collection<Player> getOnlinePlayers() {
        return List.copyOf(server.online.values());
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = server.known.get(id);
        return player == null ? new OfflinePlayer(id, null) : player;
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.player(name);
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        // In this stub the array holds every player made by a name look-up, even one who never
        // joined, unlike Paper, which lists only players with saved data.
        return server.known.values().toArray(new OfflinePlayer[0]);
    }

    public static Player getPlayer(UUID id) {
        return server.online.get(id);
    }

    public static Player getPlayerExact(String name) {
        return server.online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }
}

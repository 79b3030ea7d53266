// Stand-in for the Paper API: a player of the stand-in server, online while it has joined and not quit.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;

public class Player extends OfflinePlayer implements CommandSender, HumanEntity {
    private final Map<String, Object> metadata = new LinkedHashMap<>();
    private boolean op;
    private PlayerProfile profile;
    private InventoryView openInventory;
    private Component displayName;
    private Component playerListName;
    private Component customName;
    private boolean customNameVisible;

    public Player(UUID id, String name) {
        super(id, name);
        profile = super.getPlayerProfile();
        displayName = Component.text(name);
        playerListName = displayName;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean hasPermission(String permission) {
        return Bukkit.getServer().hasPermission(this, permission);
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    @Override
    public void sendMessage(Component message) {
        Bukkit.getServer().tell(getName(), message);
    }

    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(this, inventory);
        Bukkit.getServer().show(this, inventory);
        return openInventory;
    }

    /**
     * Closing only forgets the view here; Paper also fires an InventoryCloseEvent.
     */
    public void closeInventory() {
        openInventory = null;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return profile;
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    /**
     * One value is kept per key here, and removeMetadata ignores its plug-in argument, whereas
     * Paper keeps one value per plug-in and removes only that plug-in's.
     */
    public void setMetadata(String key, FixedMetadataValue value) {
        metadata.put(key, value.value());
    }

    public void removeMetadata(String key, Plugin plugin) {
        metadata.remove(key);
    }

    public Map<String, Object> metadata() {
        return Map.copyOf(metadata);
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public Component playerListName() {
        return playerListName;
    }

    public void playerListName(Component playerListName) {
        this.playerListName = playerListName;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component customName) {
        this.customName = customName;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }
}

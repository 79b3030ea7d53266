/*
 * Keeps each player's nickname and skin source in memory, saves them to identities.yml in the
 * plugin's data folder, and applies them to online players. load fills the map from the YAML
 * "players" section. Setters that change the map write the whole map back through save and then
 * refresh the target if it is online. Visual updates set the display name, tab-list name, optional
 * custom name and a metadata marker, then schedule a reflective refresh on the CustomizableRanks
 * plugin. Skin changes swap the player's profile, and the profile seen at first join is cached so
 * clearSkin can restore it.
 */
package com.example.nametageditor;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;

public final class NickManager {

    /**
     * Set on the player while a non-blank nickname is active and removed as soon as the nickname
     * is blank.
     */
    public static final String NICK_METADATA_KEY = "nametageditor:nickname";

    private final NametagEditorPlugin plugin;
    private final File dataFile;
    /**
     * Keyed by player UUID. An entry whose nickname and skin source are both blank is never kept:
     * load skips such entries, and the clear methods remove the entry instead of storing two
     * blanks.
     */
    private final Map<UUID, Identity> identities = new HashMap<>();
    /**
     * Filled with putIfAbsent on join and never emptied, so it holds the profile from the first
     * join since this manager was created, even after later rejoins.
     */
    private final Map<UUID, PlayerProfile> originalProfiles = new HashMap<>();

    public NickManager(NametagEditorPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "identities.yml");
    }

    public void load() {
        // Clearing first means a reload drops entries that are no longer in the file, and a
        // missing file leaves the map empty.
        identities.clear();
        if (!plugin.getDataFolder().exists()) {
            //noinspection ResultOfMethodCallIgnored
            plugin.getDataFolder().mkdirs();
        }
        if (!dataFile.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection section = yaml.getConfigurationSection("players");
        if (section == null) {
            return;
        }
        // Each top-level key must be a UUID string. A malformed key makes UUID.fromString throw
        // IllegalArgumentException, and the catch below skips just that entry.
        for (String key : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                String base = "players." + key;
                String nickname = yaml.getString(base + ".nickname", "");
                String skinSource = yaml.getString(base + ".skin-source", "");
                if (nickname == null) {
                    nickname = "";
                }
                if (skinSource == null) {
                    skinSource = "";
                }
                // An entry with nothing set carries no identity, so it is not loaded.
                if (nickname.isBlank() && skinSource.isBlank()) {
                    continue;
                }
                identities.put(uuid, new Identity(nickname, skinSource));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public void save() {
        // A fresh configuration is built from the map and written over the file, so removed
        // entries disappear from disk. An IOException is only logged and the in-memory map stays
        // as it is.
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, Identity> entry : identities.entrySet()) {
            String base = "players." + entry.getKey();
            yaml.set(base + ".nickname", entry.getValue().nickname());
            yaml.set(base + ".skin-source", entry.getValue().skinSource());
        }
        try {
            if (!plugin.getDataFolder().exists()) {
                //noinspection ResultOfMethodCallIgnored
                plugin.getDataFolder().mkdirs();
            }
            yaml.save(dataFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not save identities.yml: " + ex.getMessage());
        }
    }

    public Identity getIdentity(UUID uuid) {
        return identities.get(uuid);
    }

    /**
     * Players with saved data plus all currently online.
     */
    public Set<UUID> getKnownPlayerUuids() {
        // A copy, so adding online players never changes the identities map.
        Set<UUID> known = new HashSet<>(identities.keySet());
        for (Player online : Bukkit.getOnlinePlayers()) {
            known.add(online.getUniqueId());
        }
        return known;
    }

    public void handleJoin(Player player) {
        // The profile is captured before applySkinOverride can replace it, so resetSkin has the
        // real profile to return to.
        originalProfiles.putIfAbsent(player.getUniqueId(), player.getPlayerProfile());
        applyIdentityVisuals(player);
        applySkinOverride(player);
    }

    public void handleQuit(Player player) {
        // Original profile stays cached for reapply on rejoin.
    }

    /**
     * Returns the custom nickname only. Empty when no nickname is set.
     */
    public String getNickname(UUID uuid) {
        Identity identity = identities.get(uuid);
        if (identity == null || identity.nickname() == null || identity.nickname().isBlank()) {
            return "";
        }
        return identity.nickname();
    }

    /**
     * Name shown in chat / tab / above head: nickname when set, otherwise the real name.
     */
    public String getVisibleName(Player player) {
        if (player == null) {
            return "";
        }
        String nickname = getNickname(player.getUniqueId());
        if (nickname != null && !nickname.isBlank()) {
            return nickname;
        }
        return player.getName();
    }

    public void setNickname(OfflinePlayer target, String nickname) {
        validateNickname(nickname);
        // Duplicates are compared ignoring case, and the target's own entry is skipped. For
        // example, if another player holds "Steve", then "steve" is rejected, but the target can
        // change its own "Steve" to "STEVE".
        boolean allowDuplicates = plugin.getConfig().getBoolean("settings.allow-duplicate-nicknames", true);
        if (!allowDuplicates) {
            for (Map.Entry<UUID, Identity> entry : identities.entrySet()) {
                if (entry.getKey().equals(target.getUniqueId())) {
                    continue;
                }
                if (entry.getValue().nickname() != null && entry.getValue().nickname().equalsIgnoreCase(nickname)) {
                    throw new IllegalArgumentException(plugin.tr("messages.error.nickname-taken"));
                }
            }
        }

        Identity current = identities.get(target.getUniqueId());
        // Only the nickname changes; an existing skin source is carried over.
        String skinSource = current == null ? "" : safe(current.skinSource());
        identities.put(target.getUniqueId(), new Identity(nickname, skinSource));
        save();

        // getPlayer is null for an offline target, and that player gets the new name through
        // handleJoin on the next join.
        Player online = target.getPlayer();
        if (online != null) {
            applyIdentityVisuals(online);
        }
    }

    /**
     * Removes only the nickname so name/tab/custom-name revert to the real player name.
     */
    public void clearNickname(OfflinePlayer target) {
        Identity current = identities.get(target.getUniqueId());
        // With no stored entry there is nothing to save, but an online player is still refreshed
        // so the shown names fall back to the real name.
        if (current == null) {
            Player online = target.getPlayer();
            if (online != null) {
                applyIdentityVisuals(online);
            }
            return;
        }
        String skinSource = safe(current.skinSource());
        // If no skin source remains, the whole entry goes, keeping the rule that stored entries
        // are never fully blank.
        if (skinSource.isBlank()) {
            identities.remove(target.getUniqueId());
        } else {
            identities.put(target.getUniqueId(), new Identity("", skinSource));
        }
        save();

        Player online = target.getPlayer();
        if (online != null) {
            applyIdentityVisuals(online);
        }
    }

    public void setSkinSource(OfflinePlayer target, String skinSource) {
        if (skinSource == null || skinSource.isBlank()) {
            throw new IllegalArgumentException(plugin.tr("messages.error.skin-empty"));
        }
        Identity current = identities.get(target.getUniqueId());
        String nickname = current == null ? "" : safe(current.nickname());
        // The trimmed value is stored. The blank check above guarantees it is not empty.
        identities.put(target.getUniqueId(), new Identity(nickname, skinSource.trim()));
        save();

        Player online = target.getPlayer();
        if (online != null) {
            // The profile is swapped first, and then the names are reapplied on top of it.
            applySkinOverride(online);
            applyIdentityVisuals(online);
        }
    }

    public void clearSkin(OfflinePlayer target) {
        Identity current = identities.get(target.getUniqueId());
        if (current == null) {
            Player online = target.getPlayer();
            if (online != null) {
                // resetSkin does nothing when no original profile was cached for this player.
                resetSkin(online);
                applyIdentityVisuals(online);
            }
            return;
        }
        String nickname = safe(current.nickname());
        if (nickname.isBlank()) {
            identities.remove(target.getUniqueId());
        } else {
            identities.put(target.getUniqueId(), new Identity(nickname, ""));
        }
        save();

        Player online = target.getPlayer();
        if (online != null) {
            resetSkin(online);
            applyIdentityVisuals(online);
        }
    }

    public Player findOnlineByNickname(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            String nickname = getNickname(online.getUniqueId());
            // The first match in online-player order wins, so when duplicates are allowed only one
            // of the holders is returned.
            if (!nickname.isBlank() && nickname.equalsIgnoreCase(token)) {
                return online;
            }
        }
        return null;
    }

    private void validateNickname(String nickname) {
        if (nickname == null || nickname.isBlank()) {
            throw new IllegalArgumentException(plugin.tr("messages.error.nickname-empty"));
        }
        // Clamped to at least 1, so a configured 0 or -5 still allows one character.
        int maxLen = Math.max(1, plugin.getConfig().getInt("settings.max-nickname-length", 16));
        if (nickname.length() > maxLen) {
            throw new IllegalArgumentException(
                    plugin.tr("messages.error.nickname-too-long", Map.of("max", String.valueOf(maxLen)))
            );
        }
        // The pattern is compiled on each call. A malformed configured pattern makes
        // Pattern.compile throw PatternSyntaxException, which is an IllegalArgumentException too,
        // so callers see it through the same path.
        String regex = plugin.getConfig().getString("settings.nickname-pattern", "^[A-Za-z0-9_]+$");
        Pattern pattern = Pattern.compile(regex);
        // matches() tests the whole nickname, not a substring.
        if (!pattern.matcher(nickname).matches()) {
            throw new IllegalArgumentException(plugin.tr("messages.error.nickname-invalid-chars"));
        }
    }

    private void applyIdentityVisuals(Player player) {
        Identity identity = identities.get(player.getUniqueId());
        String nickname = identity == null ? "" : safe(identity.nickname());

        // With no nickname this falls back to the account name, so it agrees with getVisibleName.
        String visibleName = nickname.isBlank() ? player.getName() : nickname;

        if (nickname.isBlank()) {
            player.removeMetadata(NICK_METADATA_KEY, plugin);
        } else {
            player.setMetadata(NICK_METADATA_KEY, new FixedMetadataValue(plugin, nickname));
        }

        player.displayName(Component.text(visibleName));
        player.playerListName(Component.text(visibleName));
        // When this setting is off, the custom name is left untouched rather than cleared.
        if (plugin.getConfig().getBoolean("settings.apply-custom-name", true)) {
            player.customName(Component.text(visibleName));
            player.setCustomNameVisible(true);
        }

        triggerCustomizableRanksRefresh();
    }

    private void applySkinOverride(Player player) {
        // Skin overrides are off unless the config enables them.
        if (!plugin.getConfig().getBoolean("settings.skin-override-enabled", false)) {
            return;
        }
        Identity identity = identities.get(player.getUniqueId());
        if (identity == null || identity.skinSource() == null || identity.skinSource().isBlank()) {
            return;
        }
        String sourceName = identity.skinSource().trim();
        // A source who is online by exact name is copied at once, with no lookup needed.
        Player sourceOnline = Bukkit.getPlayerExact(sourceName);
        if (sourceOnline != null) {
            player.setPlayerProfile(sourceOnline.getPlayerProfile());
            return;
        }
        OfflinePlayer sourceOffline = Bukkit.getOfflinePlayer(sourceName);
        // Otherwise the profile is built from the offline player for that name. A null profile
        // leaves the current skin unchanged.
        PlayerProfile base = sourceOffline.getPlayerProfile();
        if (base == null) {
            return;
        }
        // Complete textures on a worker thread so joins never block the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // complete(true) fills in textures and may block, which is why it runs here. Any
                // failure is ignored and the profile is still applied, possibly without textures.
                base.complete(true);
            } catch (Throwable ignored) {
            }
            // Applying goes back onto the main thread. The player is looked up again by UUID
            // because they may have left while the profile was completing.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player live = Bukkit.getPlayer(player.getUniqueId());
                if (live != null && live.isOnline()) {
                    live.setPlayerProfile(base);
                }
            });
        });
    }

    private void resetSkin(Player player) {
        // Null when the player has not joined since this manager was created, in which case the
        // skin stays as it is.
        PlayerProfile original = originalProfiles.get(player.getUniqueId());
        if (original == null) {
            return;
        }
        player.setPlayerProfile(original);
    }

    private void triggerCustomizableRanksRefresh() {
        // Enabled by default, and skipped when CustomizableRanks is not installed or not enabled.
        if (!plugin.getConfig().getBoolean("settings.refresh-customizableranks", true)) {
            return;
        }
        Plugin other = Bukkit.getPluginManager().getPlugin("CustomizableRanks");
        if (other == null || !other.isEnabled()) {
            return;
        }
        // Run refresh one tick later on the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                Method method = other.getClass().getMethod("refreshAllDisplays");
                method.invoke(other);
            } catch (ReflectiveOperationException ignored) {
            }
        });
    }

    private String safe(String value) {
        // Maps null to an empty string, so callers can call isBlank without a null check.
        return value == null ? "" : value;
    }

    /**
     * Either field may be blank, but entries kept in the identities map never have both blank.
     */
    public record Identity(String nickname, String skinSource) {
    }
}

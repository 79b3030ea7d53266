/*
 * Rewrites player commands so that any argument equal to a nickname known to nickManager is
 * replaced by that online player's real name before the command runs. It runs at LOWEST priority
 * so later listeners and the command see the rewritten text. The nick and nametag commands and
 * bare commands are left untouched.
 */
package com.example.nametageditor;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class CommandRewriteListener implements Listener {
    private final NametagEditorPlugin plugin;
    private final NickManager nickManager;

    public CommandRewriteListener(NametagEditorPlugin plugin, NickManager nickManager) {
        this.plugin = plugin;
        this.nickManager = nickManager;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Rewriting is on unless the config sets this flag to false.
        if (!plugin.getConfig().getBoolean("settings.command-rewrite-enabled", true)) {
            return;
        }

        String raw = event.getMessage();
        if (raw == null || raw.isBlank() || !raw.startsWith("/")) {
            return;
        }

        // Splits on runs of whitespace, so "/tp  Al  Bo" gives ["tp", "Al", "Bo"].
        String[] split = raw.substring(1).split("\\s+");
        if (split.length <= 1) {
            return;
        }

        String command = split[0].toLowerCase();
        if (command.equals("nick") || command.equals("nametag") || command.equals("nametageditor")) {
            return;
        }

        List<String> rebuilt = new ArrayList<>();
        rebuilt.add(split[0]);
        boolean changed = false;

        for (int i = 1; i < split.length; i++) {
            String token = split[i];
            // Selector-like and flag-like tokens are never looked up as nicknames.
            if (token.startsWith("@") || token.startsWith("-")) {
                rebuilt.add(token);
                continue;
            }

            Player byNick = nickManager.findOnlineByNickname(token);
            if (byNick != null) {
                rebuilt.add(byNick.getName());
                changed = true;
            } else {
                rebuilt.add(token);
            }
        }

        // An unchanged message keeps its original spacing; a rewritten one is rejoined with single
        // spaces.
        if (!changed) {
            return;
        }

        event.setMessage("/" + String.join(" ", rebuilt));
    }
}

// Stand-in for the Paper API: a player's command line, before the server runs it as the event leaves it.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerCommandPreprocessEvent extends PlayerEvent {
    private String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Takes null or empty; Bukkit rejects both.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}

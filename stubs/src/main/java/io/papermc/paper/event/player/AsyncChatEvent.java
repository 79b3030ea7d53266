// Stand-in for the Paper API: a chat line a player typed; shown in chat unless cancelled.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public final class AsyncChatEvent extends PlayerEvent {
    private final Component message;

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    /**
     * No setter here; Paper's event can replace the message.
     */
    public Component message() {
        return message;
    }
}

// Stand-in for the Paper API: a player died; the death message is printed afterwards.
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public final class PlayerDeathEvent extends Event {
    private Component deathMessage;

    public PlayerDeathEvent(Component deathMessage) {
        this.deathMessage = deathMessage;
    }

    public Component deathMessage() {
        return deathMessage;
    }

    public void deathMessage(Component deathMessage) {
        this.deathMessage = deathMessage;
    }
}

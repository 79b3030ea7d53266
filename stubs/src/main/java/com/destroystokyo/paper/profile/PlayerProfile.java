// Stand-in for the Paper API: a player's name and id; with no session server here it fetches no textures.
package com.destroystokyo.paper.profile;

import java.util.UUID;

public final class PlayerProfile {
    private final String name;
    private final UUID id;

    public PlayerProfile(String name, UUID id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /** Name and id are known; textures would need the session server, which the stand-in has not. */
    public boolean complete(boolean textures) {
        return !textures && id != null;
    }
}

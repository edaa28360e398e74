// Stand-in for the server API's OfflinePlayer (no Minecraft server can be had here).
package org.bukkit;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    /** The online player, or null when the player is offline. */
    Player getPlayer();
}

// Stand-in for the server API's OfflinePlayer (no Minecraft server can be had here).
package org.bukkit;

public interface OfflinePlayer {
}

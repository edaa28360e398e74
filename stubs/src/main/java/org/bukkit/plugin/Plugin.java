// Stand-in for the server API's Plugin (no Minecraft server can be had here).
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    default void onEnable() {
    }

    default void onDisable() {
    }
}

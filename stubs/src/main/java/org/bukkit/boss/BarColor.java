// Stand-in for the server API's BarColor (no Minecraft server can be had here).
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}

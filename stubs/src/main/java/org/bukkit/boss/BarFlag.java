// Stand-in for the server API's BarFlag (no Minecraft server can be had here); the plugin sets none.
package org.bukkit.boss;

public enum BarFlag {
}

// Stand-in for the server API's CommandSender (no Minecraft server can be had here).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);
}

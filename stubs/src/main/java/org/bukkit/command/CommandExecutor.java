// Stand-in for the server API's CommandExecutor (no Minecraft server can be had here).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}

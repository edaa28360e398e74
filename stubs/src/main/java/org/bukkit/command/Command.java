// Stand-in for the server API's Command (no Minecraft server can be had here).
package org.bukkit.command;

public class Command {
}

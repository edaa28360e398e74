package dev.calvotro.itsourconfig.utils;

import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.entity.Player;

public class ColorUtil {
    private static final Pattern hexPattern = Pattern.compile("&#([A-Fa-f0-9]{6})");

    /**
     * Turns "&#RRGGBB" hex colours and "&" colour codes into § codes. The player is not used.
     */
    public static String colorize(String message, Player player) {
        message = hexPattern.matcher(message).replaceAll(match -> ChatColor.of("#" + match.group(1)).toString());
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}

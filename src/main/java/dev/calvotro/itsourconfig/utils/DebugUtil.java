/*
 * Writes to the server log with an "[ItsOurConfig]" tag only while "debug" is true in the main
 * configuration, at warning or info level.
 */
package dev.calvotro.itsourconfig.utils;

import dev.calvotro.itsourconfig.ItsOurConfig;

import org.bukkit.Bukkit;

public class DebugUtil {
    /**
     * warning is a boxed Boolean and must not be null while debug is on, since it is unboxed for
     * the check.
     */
    public static void log(String message, Boolean warning) {
        if (ItsOurConfig.fileConfiguration.getBoolean("debug", false)) {
            if (warning) {
                Bukkit.getLogger().warning("[ItsOurConfig] " + message);
            } else {
                Bukkit.getLogger().info("[ItsOurConfig] " + message);
            }
        }
    }
}

/*
 * Looks up a key across the loaded placeholder files in list order and returns it from the first
 * file that has it, so earlier files take precedence over later ones; the default is used when no
 * file has the key.
 */
package dev.calvotro.itsourconfig.utils;

import dev.calvotro.itsourconfig.ItsOurConfig;

import org.bukkit.configuration.file.FileConfiguration;

public class PlaceholderFilesReader {

    public static String getString(String path, String defaultValue) {
        for (FileConfiguration config : ItsOurConfig.placeholdersConfigs) {
            // Presence is tested with get, so a key set to false or to an empty string still
            // counts and stops the search.
            if (config.get(path) != null) {
                return config.getString(path);
            }
        }
        return defaultValue;
    }

    public static boolean getBoolean(String path, boolean defaultValue) {
        for (FileConfiguration config : ItsOurConfig.placeholdersConfigs) {
            if (config.get(path) != null) {
                return config.getBoolean(path);
            }
        }
        return defaultValue;
    }

}

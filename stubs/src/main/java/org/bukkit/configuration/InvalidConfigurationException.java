// Stand-in for the server API's InvalidConfigurationException (no Minecraft server can be had here).
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }
}

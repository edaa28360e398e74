// Stand-in for the server API's PluginManager (no Minecraft server can be had here): loads a
// plugin from its plugin.yml, enables and disables plugins.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Set<Plugin> enabled = new HashSet<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        return enabled.contains(plugins.get(name));
    }

    /** Loads the plugin whose plugin.yml is on the class path, with its data folder in this folder. */
    public Plugin loadPlugin(File pluginsFolder) throws Exception {
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(pluginsFolder, description.getString("name")));
        plugins.put(plugin.getName(), plugin);
        return plugin;
    }

    public void enablePlugin(Plugin plugin) {
        plugins.putIfAbsent(plugin.getName(), plugin);
        if (enabled.add(plugin)) {
            Bukkit.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getName());
            plugin.onEnable();
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (enabled.remove(plugin)) {
            Bukkit.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getName());
            plugin.onDisable();
        }
    }
}

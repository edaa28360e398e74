/*
 * Plugin entry point that, when ProtocolLib is present and enabled, writes the default files,
 * loads every YAML file in the data folder into shared static configurations, registers the
 * itsourconfig command and attaches a chat packet listener chosen by server version. The static
 * fields and getInstance let the command class reach the same loaded settings. PlaceholderAPI
 * registration runs on its own, before the ProtocolLib check. Without ProtocolLib the plugin
 * disables itself and nothing else is loaded.
 */
package dev.calvotro.itsourconfig;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

import dev.calvotro.itsourconfig.commands.itsOurConfig;
import dev.calvotro.itsourconfig.expansions.PlaceholderIOC;
import dev.calvotro.itsourconfig.listeners.ChatPacketListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ItsOurConfig extends JavaPlugin {
    /**
     * Set by ConfigurationManager from getConfig and stays null if the ProtocolLib branch is
     * skipped; the reload command later loads new values into this same object.
     */
    public static FileConfiguration fileConfiguration;
    /**
     * Holds one parsed configuration per data-folder file other than config.yml, cleared and
     * rebuilt on every loadPlaceholderFiles call.
     */
    public static List<FileConfiguration> placeholdersConfigs = new ArrayList<>();
    private ProtocolManager protocolManager;
    private static ItsOurConfig instance;

    @Override
    public void onEnable() {
        // Assigned first because loadPlaceholderFiles, a static method, reaches the plugin only
        // through getInstance.
        instance = this;
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            getLogger().info("PlaceholderAPI found, enabling Placeholder support.");
            new PlaceholderIOC().register();
        }
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") != null && Bukkit.getPluginManager().isPluginEnabled("ProtocolLib")) {
            // These writes come before loadPlaceholderFiles so the data folder exists and holds
            // config.yml and placeholders.yml when it is listed.
            saveDefaultConfig();
            if (!new File(getDataFolder(), "placeholders.yml").exists()) {
                saveResource("placeholders.yml", false);
            }
            loadPlaceholderFiles();
            ConfigurationManager();
            LoadCommands();
            // Setup version-specific packet listeners
            protocolManager = ProtocolLibrary.getProtocolManager();
            String serverVersion = Bukkit.getVersion();
            // Versions are matched by substring of Bukkit.getVersion: a string containing 1.20
            // takes the second branch, which adds SYSTEM_CHAT, while a version matching neither
            // branch gets no packet listener at all.
            if (serverVersion.contains("1.18") || serverVersion.contains("1.17")) {
                // Versions 1.17 and 1.18
                protocolManager.addPacketListener(new ChatPacketListener(this,
                        PacketType.Play.Server.CHAT,
                        PacketType.Play.Server.KICK_DISCONNECT,
                        PacketType.Login.Server.DISCONNECT
                ));
            } else if (serverVersion.contains("1.19") || serverVersion.contains("1.20") || serverVersion.contains("1.21") || serverVersion.contains("1.22")) {
                // Versions 1.19 to 1.22
                protocolManager.addPacketListener(new ChatPacketListener(this,
                        PacketType.Play.Server.CHAT,
                        PacketType.Play.Server.SYSTEM_CHAT,
                        PacketType.Play.Server.KICK_DISCONNECT,
                        PacketType.Login.Server.DISCONNECT
                ));
            }
            getLogger().info("ItsOurConfig has been enabled!");
            getLogger().info("Plugin Made By Lantern Works");
        } else {
            // Disable plugin if ProtocolLib is missing or disabled
            getLogger().severe("ProtocolLib is not installed! Disabling ItsOurConfig.");
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Null when onEnable took the disable branch, since the manager is only fetched after the
        // ProtocolLib check passes.
        if (protocolManager != null) {
            protocolManager.removePacketListeners(this);
        }
        getLogger().info("ItsOurConfig has been disabled");
        getLogger().info("Plugin Made By Lantern Works");
    }

    public static void loadPlaceholderFiles() {
        placeholdersConfigs.clear();
        // requireNonNull throws if listFiles returns null, as it does when the data folder is
        // missing; every other entry, placeholders.yml included, is parsed with loadConfiguration.
        for (File file : Objects.requireNonNull(getInstance().getDataFolder().listFiles())) {
            if (!file.getName().equals("config.yml")) {
                placeholdersConfigs.add(YamlConfiguration.loadConfiguration(file));
            }
        }
    }

    private void LoadCommands() {
        // getCommand returns null when the command is not declared in the plugin description,
        // which would throw here; executor and tab completer are two separate instances of the
        // same class.
        getCommand("itsourconfig").setExecutor(new itsOurConfig());
        getCommand("itsourconfig").setTabCompleter(new itsOurConfig());
    }

    public void ConfigurationManager() {
        try {
            // Keeps a reference to the very object getConfig returns, so loading into
            // fileConfiguration later changes what the plugin's config holds.
            fileConfiguration = this.getConfig();
        } catch (Exception e) {
            this.getLogger().warning("Something went wrong while getting the settings from the config file");
        }
    }

    public ProtocolManager getProtocolManager() {
        return protocolManager;
    }

    public static ItsOurConfig getInstance() {
        return instance;
    }
}

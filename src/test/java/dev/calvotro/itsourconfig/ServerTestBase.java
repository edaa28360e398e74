/*
 * Each test gets a new server through start, and stop disables the plugin afterwards. The helpers
 * act as the player Steve: chat and command return the last line received, and send passes packet
 * objects through the registered packet listeners. append edits files in the plugin's data folder,
 * and ticks advances the scheduler.
 */
package dev.calvotro.itsourconfig;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server with ProtocolLib, PlaceholderAPI, one player and the plugin from its plugin.yml. */
abstract class ServerTestBase {
    /**
     * JUnit gives each test a new empty folder, so the plugin's data folder starts empty and its
     * default files are saved anew.
     */
    @TempDir
    File plugins;
    Server server;
    Player player;
    Plugin plugin;

    @BeforeEach
    void start() throws Exception {
        start("1.21", true, true);
    }

    void start(String version, boolean protocolLib, boolean placeholderApi) throws Exception {
        // The earlier plugin must be disabled first. ProtocolLibrary keeps one ProtocolManager for
        // every server, so the old plugin's packet listeners would otherwise still rewrite packets
        // sent on the new server.
        if (server != null) stop();
        // Constructing the server makes it the one Bukkit hands on to, so code that reaches the
        // server through Bukkit sees this one.
        server = new Server(version);
        // The dependencies are enabled before the plugin so that its enable step finds them;
        // leaving ProtocolLib out makes the plugin disable itself.
        if (protocolLib) server.getPluginManager().enablePlugin(() -> "ProtocolLib");
        if (placeholderApi) server.getPluginManager().enablePlugin(() -> "PlaceholderAPI");
        player = server.addPlayer("Steve");
        plugin = server.getPluginManager().loadPlugin(plugins);
        server.getPluginManager().enablePlugin(plugin);
    }

    @AfterEach
    void stop() {
        server.getPluginManager().disablePlugin(plugin);
    }

    File dataFile(String name) {
        return new File(plugins, "ItsOurConfig/" + name);
    }

    void append(String file, String text) throws IOException {
        // APPEND without CREATE throws when the file is missing, so only files the plugin has
        // saved can be edited. The text lands after the existing content, and its indentation
        // decides which YAML map it joins.
        Files.writeString(dataFile(file).toPath(), text, StandardOpenOption.APPEND);
    }

    /** Sends chat text to the player and returns the last line the player received. */
    String chat(String text) {
        // If a listener cancels the packet, nothing new arrives and last() gives an earlier line;
        // if nothing has been received at all, it throws.
        player.sendMessage(text);
        return last();
    }

    String command(String commandLine) {
        // The command runs as the player, so the player's permissions apply.
        server.dispatchCommand(player, commandLine);
        return last();
    }

    List<String> tabComplete(String commandLine) {
        return server.tabComplete(player, commandLine);
    }

    String last() {
        // Throws IndexOutOfBoundsException when the player has received nothing.
        return player.received.get(player.received.size() - 1);
    }

    /** Sends a packet object of another shape to the player through the packet listeners. */
    void send(PacketType type, Object packet) {
        // The packet's fields are found by their type, so the fields a packet class declares
        // decide how the listeners read and write it.
        ProtocolLibrary.getProtocolManager().sendServerPacket(player, new PacketContainer(type, packet));
    }

    /** Packets of the other shapes that the listener reads and writes back. */
    static class JsonPacket {
        String json;

        JsonPacket(String json) {
            this.json = json;
        }
    }

    static class AdventurePacket {
        Component message;
    }

    static class BungeePacket {
        TextComponent message;
        Component adventure;
    }

    void ticks(int count) {
        // Each tick runs every scheduled task whose next run is due.
        for (int i = 0; i < count; i++) server.tick();
    }
}

// Stand-in for the Minecraft server (none can be had here): its version, log, plugins, commands,
// the online players, the chat packets sent to them and the scheduler's ticks.
package org.bukkit;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public class Server {
    /** Every log line, as printed. */
    public final List<String> log = new ArrayList<>();
    /** Where log lines and what players receive are printed; none in tests. */
    public PrintStream out;
    public final Map<String, PluginCommand> commands = new HashMap<>();
    public final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            logger.info(message);
        }

        public boolean hasPermission(String name) {
            return true;
        }
    };
    private final String version;
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager = new PluginManager();
    private final List<Player> players = new ArrayList<>();
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private long currentTick;

    /** Starts a server of this Minecraft version, such as 1.21, and makes it the one Bukkit hands on to. */
    public Server(String minecraftVersion) {
        version = "stand-in (MC: " + minecraftVersion + ")";
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] " + record.getMessage();
                log.add(line);
                if (out != null) out.println(line);
            }

            public void flush() {
            }

            public void close() {
            }
        });
        Bukkit.server = this;
    }

    public String getVersion() {
        return version;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Player addPlayer(String name) {
        Player player = new Player(name);
        players.add(player);
        return player;
    }

    public Player getPlayer(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return players;
    }

    /** Runs a command line, without its slash, as this sender typed it. */
    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** The completions of the last word of a command line, without its slash. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Sends chat to a player as the server does: a chat packet that passes the packet listeners first. */
    public void sendChat(Player player, boolean actionBar, BaseComponent... components) {
        ChatPacket handle = new ChatPacket();
        handle.message = WrappedChatComponent.fromJson(ComponentSerializer.toString(components));
        PacketType type = version.contains("1.17") || version.contains("1.18") ? PacketType.Play.Server.CHAT : PacketType.Play.Server.SYSTEM_CHAT;
        if (ProtocolLibrary.getProtocolManager().sendServerPacket(player, new PacketContainer(type, handle))) {
            player.receive((actionBar ? "actionbar: " : "chat: ") + Player.render(GsonComponentSerializer.gson().deserialize(handle.message.getJson())));
        }
    }

    public void runTaskTimer(Runnable task, long delay, long period) {
        tasks.put(task, new long[] {currentTick + Math.max(1, delay), period});
    }

    public void cancel(Runnable task) {
        tasks.remove(task);
    }

    /** One server tick: runs the tasks that are due. */
    public void tick() {
        currentTick++;
        for (Map.Entry<Runnable, long[]> task : new ArrayList<>(tasks.entrySet())) {
            if (tasks.containsKey(task.getKey()) && task.getValue()[0] <= currentTick) {
                task.getValue()[0] += task.getValue()[1];
                task.getKey().run();
            }
        }
    }

    /** The server's own chat packet: the message as a chat component. */
    public static class ChatPacket {
        public WrappedChatComponent message;
    }
}

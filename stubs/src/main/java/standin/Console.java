// The start: a console program that plays the server's part for the plugin (no Minecraft server
// can be had here). Arguments: 1.18 or 1.21 (the default), no-protocollib, no-placeholderapi.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class Console {
    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        Server server = new Server(options.contains("1.18") ? "1.18" : "1.21");
        server.out = System.out;
        PluginManager plugins = server.getPluginManager();
        if (!options.contains("no-protocollib")) plugins.enablePlugin(() -> "ProtocolLib");
        if (!options.contains("no-placeholderapi")) plugins.enablePlugin(() -> "PlaceholderAPI");
        Player player = server.addPlayer("Steve");
        Plugin plugin = plugins.loadPlugin(new File("plugins"));

        // One thread runs the server: the plugin's start, each line typed, and 20 ticks a second.
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
        thread.submit(() -> plugins.enablePlugin(plugin)).get();
        thread.scheduleAtFixedRate(() -> {
            try {
                // scheduleAtFixedRate stops every later run once a run throws, so catching here
                // keeps the ticks going after one task fails, much as a Bukkit server logs a
                // failing task and carries on.
                server.tick();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        System.out.println("Lines: /command (typed by " + player.getName() + "), console command, tab /command, or chat text sent to " + player.getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String input = line;
            try {
                thread.submit(() -> {
                    if (input.startsWith("/")) {
                        server.dispatchCommand(player, input.substring(1));
                    } else if (input.startsWith("console ")) {
                        server.dispatchCommand(server.console, input.substring(8).replaceFirst("^/", ""));
                    } else if (input.startsWith("tab /")) {
                        System.out.println("completions: " + server.tabComplete(player, input.substring(5)));
                    } else if (!input.isEmpty()) {
                        player.sendMessage(input);
                    }
                }).get();
            } catch (ExecutionException e) {
                e.getCause().printStackTrace();
            }
        }
        thread.submit(() -> plugins.disablePlugin(plugin)).get();
        thread.shutdownNow();
    }
}

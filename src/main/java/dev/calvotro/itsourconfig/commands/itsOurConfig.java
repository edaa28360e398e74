/*
 * Handles the itsourconfig command and its tab completion for players: the first argument picks
 * reload, parse, version, help or credits, no argument shows help and an unknown one does nothing.
 * Message texts come from the shared ItsOurConfig.fileConfiguration and pass through
 * ColorUtil.colorize before sending. Reload reads config.yml into that shared object and rebuilds
 * the placeholder list, so both must have been set up by the plugin's enable step before this
 * command runs.
 */
package dev.calvotro.itsourconfig.commands;

import dev.calvotro.itsourconfig.ItsOurConfig;
import dev.calvotro.itsourconfig.utils.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

public class itsOurConfig implements CommandExecutor, TabCompleter {
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Rejected before anything else, because the branches below cast the sender to Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage("[ItsOurConfig] Only players can run this command.");
            return true;
        }
        if (args.length == 0) {
            sendHelp((Player) sender);
            return true;
        }
        // Handle other subcommands
        if (args[0].equalsIgnoreCase("reload")) {
            // These permission nodes match the ones getCommands checks for tab completion;
            // onCommand only enforces them for reload and parse, so version, help and credits run
            // for any player.
            if (!sender.hasPermission("itsourconfig.itsourconfig.reload")) {
                sender.sendMessage("[ItsOurConfig] You don't have permission to do this.");
                return true;
            }
            reloadConfig(sender);
            return true;
        } else if (args[0].equalsIgnoreCase("parse")) {
            if (!sender.hasPermission("itsourconfig.itsourconfig.parse")) {
                sender.sendMessage("[ItsOurConfig] You don't have permission to do this.");
                return true;
            }
            if (args.length < 3) {
                // replace swaps every literal occurrence of the word usage in the configured text,
                // so a value such as 'Try: usage' becomes 'Try: /itsourconfig parse <player>
                // <message>'; a missing key makes getString return null and replace throw.
                sender.sendMessage(ColorUtil.colorize(ItsOurConfig.fileConfiguration.getString("wrong_usage").replace("usage", "/itsourconfig parse <player> <message>"), null));
                return true;
            }
            Player player = null;
            // The literal me, which tab completion also offers, targets the sender without a
            // player lookup.
            if (Objects.equals(args[1], "me")) {
                player = (Player) sender;
            }
            if (player == null) {
                // Only online players are found here; any other name ends with the invalid_player
                // message.
                player = Bukkit.getPlayer(args[1]);
                if (player == null) {
                    sender.sendMessage(ColorUtil.colorize(ItsOurConfig.fileConfiguration.getString("invalid_player"), null));
                    return true;
                }
            }
            String message = "";
            // Words from the third argument on are joined, each followed by a space, so the
            // arguments parse me hi there produce 'hi there ' with a trailing space.
            for (int i = 2; i < args.length; i++) {
                message = message + args[i] + " ";
            }
            // The text goes to the target player, not the sender, with a leading dollar sign: the
            // example above becomes '$hi there '.
            player.sendMessage("$" + message);
            return true;
        } else if (args[0].equalsIgnoreCase("version")) {
            // Same replace pattern as wrong_usage, here on the {version} token.
            sender.sendMessage(ColorUtil.colorize(ItsOurConfig.fileConfiguration.getString("version").replace("{version}", "v1.2.7"), null));
            return true;
        } else if (args[0].equalsIgnoreCase("help")) {
            sendHelp((Player) sender);
            return true;
        } else if (args[0].equalsIgnoreCase("credits")) {
            Player player = (Player) sender;
            String msg1 = ColorUtil.colorize("&#1b8dc1&lLantern ", null);
            // The trailing spaces in msg2 and msg4 stay in the components and become part of the
            // clickable text.
            String msg2 = ColorUtil.colorize("&#b6b6b6&lWorks                   ", null);

            String msg3 = ColorUtil.colorize("&fClick to join our ", null);
            String msg4 = ColorUtil.colorize("&#7289da&lDiscord        ", null);

            // A line of spaces, sent before and after the two text lines, given the same click and
            // hover actions as they are.
            TextComponent message1 = new TextComponent(  "                                             ");
            // fromLegacyText splits the colorized string into components; only the first is kept
            // and cast to TextComponent.
            TextComponent message2part1 = (TextComponent) TextComponent.fromLegacyText(msg1)[0];
            TextComponent message2part2 = (TextComponent) TextComponent.fromLegacyText(msg2)[0];
            // Create a combined TextComponent
            TextComponent message2 = new TextComponent();
            // Holding both styled parts as extras of one empty parent lets a single click and
            // hover event set on the parent apply to both.
            message2.addExtra(message2part1);
            message2.addExtra(message2part2);
            TextComponent message3part1 = (TextComponent) TextComponent.fromLegacyText(msg3)[0];
            TextComponent message3part2 = (TextComponent) TextComponent.fromLegacyText(msg4)[0];
            // Create a combined TextComponent
            TextComponent message3 = new TextComponent();
            message3.addExtra(message3part1);
            message3.addExtra(message3part2);
            message1.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://invite.lantern.example/join"));
            message2.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://invite.lantern.example/join"));
            message3.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://invite.lantern.example/join"));

            // Add hover event
            message1.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(ColorUtil.colorize("&#1b8dc1Click to join", null))));
            message2.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(ColorUtil.colorize("&#1b8dc1Click to join", null))));
            message3.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(ColorUtil.colorize("&#1b8dc1Click to join", null))));
            // Send these clickable message components to the player
            player.spigot().sendMessage(message1);
            player.spigot().sendMessage(message2);
            player.spigot().sendMessage(message3);
            player.spigot().sendMessage(message1);

            // The action-bar hint is a separate send from the four chat lines above.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ColorUtil.colorize("&#1b8dc1\u2190 Click the Chat", null)));
            return true;
        }
        // Unknown subcommands fall through to here, and returning true keeps Bukkit from printing
        // the command's usage text, so the player sees nothing.
        return true;
    }

    /**
     * Loads config.yml into the existing shared configuration object instead of replacing it, so
     * every holder of ItsOurConfig.fileConfiguration sees the new values, then relists the
     * placeholder files. If loading throws, the fail_reload text is read from that same object and
     * the placeholder files are left as they were.
     */
    private void reloadConfig(CommandSender sender) {
        File configFile = new File(ItsOurConfig.getInstance().getDataFolder(), "config.yml");
        FileConfiguration config = ItsOurConfig.fileConfiguration;
        try {
            config.load(configFile);
            ItsOurConfig.loadPlaceholderFiles();
            sender.sendMessage(ColorUtil.colorize(ItsOurConfig.fileConfiguration.getString("reload_message"), null));
        } catch (IOException | InvalidConfigurationException e) {
            sender.sendMessage(ColorUtil.colorize(ItsOurConfig.fileConfiguration.getString("fail_reload"), null));
            Bukkit.getLogger().warning("[ItsOurConfig] Failed to reload config.yml: " + e.getMessage());
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        List<String> completions = new ArrayList<>();
        // The first argument offers only subcommands the sender has permission for, filtered by
        // prefix: re yields reload only when itsourconfig.itsourconfig.reload is held.
        if (args.length == 1) StringUtil.copyPartialMatches(args[0], getCommands(sender), completions);
        else if (args.length == 2 && args[0].equalsIgnoreCase("parse")) {
            // The second argument of parse offers online names plus me; any other position gets an
            // empty list.
            StringUtil.copyPartialMatches(args[1], getOnlinePlayerNames(), completions);
        }
        return completions;
    }

    private static void sendHelp(Player sender) {
        // colorize below resolves the &# hex codes and &l codes, and each newline gives one help
        // line from the single sendMessage call.
        String helpMessage = "&#FF7F50&lItsOurConfig &#696969\u23E9 &#FF7F50&lCOMMAND HELP\n"
                + "&#FF7F50&l\u258B &#f2f3f4Reload ItsOurConfig &#696969\u2796 &#ff9f7c/itsourconfig reload\n"
                + "&#FF7F50&l\u258B &#f2f3f4View version of ItsOurConfig &#696969\u2796 &#ff9f7c/itsourconfig version\n"
                + "&#FF7F50&l\u258B &#f2f3f4See credits of ItsOurConfig &#696969\u2796 &#ff9f7c/itsourconfig credits\n"
                + "&#FF7F50&l\u258B &#f2f3f4Test a message with ItsOurConfig &#696969\u2796 &#ff9f7c/itsourconfig parse [player] [text]\n"
                + "&#FF7F50&l\u258B &#f2f3f4Get help for ItsOurConfig &#696969\u2796 &#ff9f7c/itsourconfig help";
        helpMessage = ColorUtil.colorize(helpMessage, null);
        sender.sendMessage(helpMessage);
    }

    private List<String> getOnlinePlayerNames() {
        List<String> playerNames = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            playerNames.add(player.getName());
        }
        // me is added after the real names so completion offers the same alias that onCommand
        // accepts.
        playerNames.add("me");
        return playerNames;
    }
  
    private List<String> getCommands(CommandSender sender) {
        List<String> commands = new ArrayList<>();
        if (sender.hasPermission("itsourconfig.itsourconfig.version")) commands.add("version");
        if (sender.hasPermission("itsourconfig.itsourconfig.reload")) commands.add("reload");
        if (sender.hasPermission("itsourconfig.itsourconfig.help")) commands.add("help");
        if (sender.hasPermission("itsourconfig.itsourconfig.parse")) commands.add("parse");
        if (sender.hasPermission("itsourconfig.itsourconfig.credits")) commands.add("credits");
        return commands;
    }
}

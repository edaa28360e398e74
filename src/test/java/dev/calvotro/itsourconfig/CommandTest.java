/*
 * Tests the itsourconfig command run by the player Steve: help, reload, parse, credits and
 * version, permission checks and tab completion. Each call goes through Server.dispatchCommand and
 * checks the last line the player received, or the server log when the reply goes to the console.
 * A permission is switched off by putting false into the player's permission map before the
 * command runs.
 */
package dev.calvotro.itsourconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandTest extends ServerTestBase {
    @Test
    void helpIsSentWithAndWithoutTheSubcommand() {
        // With no subcommand, help is sent; the checks cover its header and the reload line, and
        // the help subcommand must give exactly the same text.
        String help = command("itsourconfig");
        assertTrue(help.startsWith("chat: <bold><#ff7f50>ItsOurConfig </#ff7f50></bold><#696969>⏩ "), help);
        assertTrue(help.contains("<#f2f3f4>Reload ItsOurConfig </#f2f3f4><#696969>➖ </#696969><#ff9f7c>/itsourconfig reload\n"), help);
        assertEquals(help, command("itsourconfig help"));
    }

    @Test
    void reloadReadsConfigAndPlaceholderFilesAgain() throws Exception {
        // The new prefix and the new placeholder apply only once reload reads both files again.
        append("config.yml", "prefix: \"!\"\n");
        append("placeholders.yml", "  fresh: {value: Fresh, type: string}\n");
        assertEquals("chat: <green>ItsOurConfig has been reloaded.", command("itsourconfig reload"));
        // "!" now marks chat to rewrite, and fresh resolves to its value.
        assertEquals("chat: <red>Fresh", chat("!<red><p:fresh>"));
    }

    @Test
    void reloadOfInvalidYamlFailsAndKeepsTheOldValues() throws Exception {
        // An unclosed flow list makes config.yml invalid YAML.
        append("config.yml", "prefix: [oops\n");
        assertEquals("chat: <red>The config could not be reloaded, see the console.", command("itsourconfig reload"));
        assertTrue(server.log.get(server.log.size() - 1).startsWith("[WARNING] [ItsOurConfig] Failed to reload config.yml: "));
        // The "$" prefix from before the failed reload still works.
        assertEquals("chat: <red>still", chat("$<red>still"));
    }

    @Test
    void reloadAndParseNeedTheirPermissions() throws Exception {
        // The new prefix would be "!", but reload is denied, so "$" stays in force.
        append("config.yml", "prefix: \"!\"\n");
        player.permissions.put("itsourconfig.itsourconfig.reload", false);
        player.permissions.put("itsourconfig.itsourconfig.parse", false);
        assertEquals("chat: [ItsOurConfig] You don't have permission to do this.", command("itsourconfig reload"));
        assertEquals("chat: <red>old", chat("$<red>old"));
        command("itsourconfig parse me <red>sent");
        // received holds the reload denial at index 0, the chat line at 1 and the parse denial at
        // 2; subList(2, 3) checks that just that denial followed.
        assertEquals(List.of("chat: [ItsOurConfig] You don't have permission to do this."), player.received.subList(2, 3));
    }

    @Test
    void parseSendsTheMessageToThePlayerThroughTheListener() {
        // me targets the sender and Steve names the same player. The message reaches that player
        // as chat, so the warn placeholder in it is resolved to red.
        assertEquals("chat: <bold>hi <red>there ", command("itsourconfig parse me <bold>hi <p:warn>there"));
        assertEquals("chat: <bold>hi ", command("itsourconfig parse Steve <bold>hi"));
    }

    @Test
    void parseRejectsTooFewWordsAndUnknownPlayers() {
        assertEquals("chat: <red>Wrong arguments! Use: /itsourconfig parse \\<player> \\<message>", command("itsourconfig parse me"));
        // The server has Steve as its only player, so Alex is not found.
        assertEquals("chat: <red>That player is not online.", command("itsourconfig parse Alex hi"));
    }

    @Test
    void creditsSendClickableLinesAndAnActionBar() {
        command("itsourconfig credits");
        // credits sends five lines in all, the last of them an action bar.
        assertEquals(5, player.received.size());
        // Both clickable lines open with the same click and hover wrapper.
        String link = "chat: <click:open_url:'https://invite.lantern.example/join'><hover:show_text:'<#1b8dc1>Click to join'>";
        assertTrue(player.received.get(1).startsWith(link + "<bold><#1b8dc1>Lantern </#1b8dc1></bold><bold><#b6b6b6>Works"), player.received.get(1));
        assertTrue(player.received.get(2).startsWith(link + "<white>Click to join our </white><bold><#7289da>Discord"), player.received.get(2));
        assertEquals("actionbar: <#1b8dc1>← Click the Chat", last());
    }

    @Test
    void theConsoleIsToldOnlyPlayersCanRunIt() {
        // The console's sendMessage logs at INFO, so the refusal appears in server.log and not
        // among the player's lines.
        server.dispatchCommand(server.console, "itsourconfig version");
        assertEquals("[INFO] [ItsOurConfig] Only players can run this command.", server.log.get(server.log.size() - 1));
        assertTrue(player.received.isEmpty());
    }

    @Test
    void tabCompletionOffersPermittedSubcommandsAndPlayers() {
        // Subcommands are matched regardless of case.
        assertEquals(List.of("parse"), tabComplete("itsourconfig PA"));
        // After parse, the online players are offered, followed by me.
        assertEquals(List.of("Steve", "me"), tabComplete("itsourconfig parse "));
        player.permissions.put("itsourconfig.itsourconfig.reload", false);
        // Without the reload permission, reload is left out and the other subcommands keep their
        // order.
        assertEquals(List.of("version", "help", "parse", "credits"), tabComplete("itsourconfig "));
    }
}

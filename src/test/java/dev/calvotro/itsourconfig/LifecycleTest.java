/*
 * Tests enabling and disabling the plugin. It checks that default files are saved while existing
 * ones are kept, that an extra YAML file is read, that the command and expansion are registered,
 * and which packet type is listened to on each server version. Tests that need another setup call
 * start again, which disables the running plugin and builds a new server before enabling the
 * plugin anew.
 */
package dev.calvotro.itsourconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.comphenix.protocol.PacketType;

import java.nio.file.Files;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTestBase {
    @Test
    void enableSavesFilesKeepsExistingOnesAndRegistersCommandListenerAndExpansion() throws Exception {
        // The first start in ServerTestBase has already saved config.yml into the data folder.
        assertTrue(dataFile("config.yml").exists());
        String own = "custom-placeholder:\n  mine: {value: Mine, type: string}\n";
        // placeholders.yml is overwritten and more.yml is added before the restart, so the restart
        // shows whether files are kept and read.
        Files.writeString(dataFile("placeholders.yml").toPath(), own);
        Files.writeString(dataFile("more.yml").toPath(), "custom-placeholder:\n  more: {value: More, type: string}\n");
        start("1.21", true, true);

        assertEquals(own, Files.readString(dataFile("placeholders.yml").toPath()));
        // Placeholders from both placeholders.yml and more.yml can be used.
        assertEquals("chat: Mine More", chat("$<p:mine> <p:more>"));
        assertEquals(List.of("version", "reload", "help", "parse", "credits"), tabComplete("itsourconfig "));
        assertEquals("chat: <#ff7f50>ItsOurConfig </#ff7f50><gray>is running v1.2.7", command("itsourconfig version"));
        assertEquals("Mine", PlaceholderAPI.setPlaceholders(player, "%itsourconfig_mine%"));
    }

    @Test
    void onA118ServerChatIsRewrittenAndSystemChatIsNotListenedTo() throws Exception {
        // On 1.18, Server.sendChat sends chat as a CHAT packet, and the plugin still rewrites it.
        start("1.18", true, true);
        assertEquals("chat: <red>hi", chat("$<red>hi"));
        JsonPacket packet = new JsonPacket("{\"text\":\"$<red>hi\"}");
        // A SYSTEM_CHAT packet on 1.18 comes back with its JSON unchanged, because no listener for
        // that type runs.
        send(PacketType.Play.Server.SYSTEM_CHAT, packet);
        assertEquals("{\"text\":\"$<red>hi\"}", packet.json);
    }

    @Test
    void withoutProtocolLibItLogsAndDisablesItself() throws Exception {
        start("1.21", false, true);
        assertTrue(server.log.contains("[SEVERE] [ItsOurConfig] ProtocolLib is not installed! Disabling ItsOurConfig."));
        assertTrue(server.log.contains("[INFO] [ItsOurConfig] ItsOurConfig has been disabled"));
        assertFalse(server.getPluginManager().isPluginEnabled("ItsOurConfig"));
        // With no listener registered, both the prefix and the tag stay as typed.
        assertEquals("chat: $\\<red>hi", chat("$<red>hi"));
    }

    @Test
    void disableRemovesTheListenersAndLogs() {
        // Disabling logs two lines and removes the packet listeners, so chat afterwards passes
        // through untouched.
        stop();
        assertEquals(List.of("[INFO] [ItsOurConfig] ItsOurConfig has been disabled", "[INFO] [ItsOurConfig] Plugin Made By Lantern Works"),
                server.log.subList(server.log.size() - 2, server.log.size()));
        assertEquals("chat: $\\<red>hi", chat("$<red>hi"));
    }
}

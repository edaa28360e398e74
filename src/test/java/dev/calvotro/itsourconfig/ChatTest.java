/*
 * Tests how chat and other packets sent to the player are rewritten. A message that starts with
 * the prefix "$" used here is parsed as MiniMessage, and in other messages only the ranges inside
 * <parse> are parsed. Tags such as p:, papi:, actionbar:, title:, bossbar: and smallcaps insert
 * values or send extra lines. Each test sends text through the helpers of ServerTestBase and
 * compares the strings the player received; an escaped \<tag> in them shows text that stayed
 * literal. Tests that change config.yml or placeholders.yml append to the file and then run the
 * reload command, because appended values take effect only after it.
 */
package dev.calvotro.itsourconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.comphenix.protocol.PacketType;

import java.util.List;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ChatTest extends ServerTestBase {
    @Test
    void prefixedChatIsRewrittenAndOtherChatIsLeftAlone() {
        // Prefixed text is parsed and rendered back as tags, and the "$" itself is dropped.
        assertEquals("chat: <red>Hello <bold>World", chat("$<red>Hello <bold>World"));
        // Without the prefix the tag stays literal text, which the rendering shows as the escaped
        // \<red>.
        assertEquals("chat: \\<red>plain", chat("<red>plain"));
    }

    @Test
    void onlyTheTextBetweenParseTagsIsProcessed() {
        // Only the <parse> range is processed, and the parse tags themselves vanish: the warn
        // placeholder inside becomes <red>in</red>, while both warn tags outside stay escaped.
        assertEquals("chat: \\<p:warn>out\\</p> <red>in</red> \\<p:warn>", chat("<p:warn>out</p> <parse><p:warn>in</p></parse> <p:warn>"));
    }

    @Test
    void anEmptyResultCancelsThePacket() {
        // Taking the actionbar tag out leaves an empty chat message, so the chat packet is
        // cancelled and Server.sendChat never hands it to the player. received must therefore hold
        // the actionbar line alone, which is why last() is not used here.
        chat("$<actionbar:only>");
        assertEquals(List.of("actionbar: only"), player.received);
    }

    @Test
    void eachPacketShapeIsWrittenBackInItsOwnShape() {
        // The only field of JsonPacket is a String that holds chat JSON; the test expects the
        // rewritten message to be written back into that field as JSON, without the prefix.
        JsonPacket json = new JsonPacket("{\"text\":\"$<red>Kicked\"}");
        send(PacketType.Play.Server.KICK_DISCONNECT, json);
        assertEquals("{\"color\":\"red\",\"text\":\"Kicked\"}", json.json);

        // A packet whose field is an Adventure Component gets a Component back, equal to what
        // MiniMessage makes of the text after the prefix.
        AdventurePacket adventure = new AdventurePacket();
        adventure.message = Component.text("$<red>Denied");
        send(PacketType.Login.Server.DISCONNECT, adventure);
        assertEquals(MiniMessage.miniMessage().deserialize("<red>Denied"), adventure.message);
    }

    @Test
    void bungeeMessagesAreReadAsChatJson() {
        // BungeePacket has a TextComponent field and a Component field; each half of this test
        // fills just one of them and expects that one to be rewritten in its own type.
        BungeePacket bungee = new BungeePacket();
        bungee.message = new TextComponent("$<red>Chat");
        send(PacketType.Play.Server.CHAT, bungee);
        // The expected JSON has the red message as the single extra of a root with empty text.
        assertEquals("{\"extra\":[{\"color\":\"red\",\"text\":\"Chat\"}],\"text\":\"\"}", ComponentSerializer.toString(bungee.message));
        BungeePacket adventure = new BungeePacket();
        adventure.adventure = Component.text("$<red>Other");
        send(PacketType.Play.Server.CHAT, adventure);
        assertEquals(MiniMessage.miniMessage().deserialize("<red>Other"), adventure.adventure);
    }

    @Test
    void customPlaceholdersInsertValuesColoursAndStyles() {
        // highlight takes Bob as its argument and gives an italic aqua value; warn wraps its range
        // in red; an unknown name such as nope is replaced by the text invalid placeholder.
        assertEquals("chat: <italic><aqua>Bob</aqua> <red>red</red> invalid placeholder", chat("$<p:highlight:Bob> <p:warn>red</p> <p:nope>"));
    }

    @Test
    void styleClosingsGoInTheReverseOrderOfTheOpenings() {
        // loud opens underlined, then bold, then gold, so gold closes first and underlined last,
        // before " after".
        assertEquals("chat: <underlined><bold><gold>Big</gold></bold></underlined> after", chat("$<p:loud>Big</p> after"));
        chat("$<actionbar:<p:loud>Big</p> after>");
        // In the action bar, the text after the closed range appears under <white>.
        assertEquals("actionbar: <underlined><bold><gold>Big</gold></bold></underlined><white> after", last());
    }

    @Test
    void placeholderTagsAreReplacedWhereTheyStand() throws Exception {
        // The two-space indent nests the new entry under the placeholder map at the end of the
        // file, and the reload is what makes it readable.
        append("placeholders.yml", "  a: {value: A, type: string}\n");
        command("itsourconfig reload");
        // A plain string placeholder is replaced by its value where it stands, with no colour of
        // its own.
        assertEquals("chat: A <red>hi</red> ok", chat("$<p:a> <p:warn>hi</p> ok"));
        // Three adjacent red ranges render as one red run, so no closing tags appear between a, b
        // and c.
        assertEquals("chat: <red>abc", chat("$<p:warn>a</p><p:warn>b</p><p:warn>c</p>"));
        chat("$<actionbar:<p:warn>Hello</p> and <p:warn>Bye</p>>");
        // The text between the two ranges shows under <white> in the action bar, and each warn
        // range keeps its own red.
        assertEquals("actionbar: <red>Hello</red><white> and </white><red>Bye", last());
    }

    @Test
    void papiTagsAreResolvedOnlyWithPlaceholderApi() throws Exception {
        // The papi tag hands its %...% text to PlaceholderAPI, which asks the plugin's own
        // expansion for highlight with the argument Bob.
        assertEquals("chat: <italic><aqua>Bob", chat("$<papi:%itsourconfig_highlight_Bob%>"));
        // The server restarts with ProtocolLib but without PlaceholderAPI, and the same tag must
        // then stay as literal text.
        start("1.21", true, false);
        assertEquals("chat: \\<papi:%itsourconfig_highlight_Bob%>", chat("$<papi:%itsourconfig_highlight_Bob%>"));
    }

    @Test
    void actionBarTakesTheFormattingAtTheTag() {
        // The action bar takes the green that is active where its tag stands, plus its own bold.
        // The tag is cut from the chat, which leaves two spaces between go and end.
        chat("$<green>go <actionbar:<bold>bar> end");
        // Action bar lines reach the player before the chat line of the same message.
        assertEquals(List.of("actionbar: <bold><green>bar", "chat: <green>go  end"), player.received);
        player.received.clear();
        // The second bar picks up the <red> opened before it, while the first bar has no
        // formatting because nothing was open yet.
        chat("$<actionbar:a long first bar><red>x<actionbar:b>");
        assertEquals(List.of("actionbar: a long first bar", "actionbar: <red>b", "chat: <red>x"), player.received);
    }

    @Test
    void titleIsSentWithTheConfiguredTimes() {
        // The title tag is cut from the chat, and the title line is sent before the chat line, so
        // it sits at index 0.
        assertEquals("chat: <red>x", chat("$<red>x<title:Big:sub>"));
        assertEquals("title: <red>Big | subtitle: <red>sub | ticks: 10 70 20", player.received.get(0));
        // After the first message, received holds the title at index 0 and the chat at 1. Each
        // title tag here sends its own line, so the first title lands at 2 and the second, red
        // title T at 3.
        chat("$<title:A long first title:sub><red>x<title:T:S>");
        assertEquals("title: <red>T | subtitle: <red>S | ticks: 10 70 20", player.received.get(3));
    }

    @Test
    void bossBarDecreasesEachSecondAndIsRemovedAfterItsDuration() {
        // The bossbar tag is removed from the chat, and the bar is announced at full progress 1.0
        // before the chat line.
        assertEquals("chat: text", chat("$<bossbar:<red>Boss>text"));
        assertEquals("bossbar: <red>Boss | BLUE SOLID 1.0", player.received.get(0));
        // The bar is still shown after 120 ticks; one more tick removes it.
        ticks(120);
        assertFalse(last().startsWith("bossbar removed"));
        ticks(1);
        // Six progress updates fall from 1.0 to 0.0 in steps of 0.2.
        assertEquals(List.of("1.0", "0.8", "0.6", "0.4", "0.2", "0.0"), progress(player));
        assertEquals("bossbar removed: <red>Boss", last());
        chat("$<bossbar:A long first bar><red>x<bossbar:B>");
        // As with titles, a later bossbar tag in the same message opens its own bar.
        assertTrue(player.received.contains("bossbar: B | BLUE SOLID 1.0"));
    }

    @Test
    void bossBarProgressModes() throws Exception {
        append("config.yml", "bossbar_progress_mode: increase\n");
        command("itsourconfig reload");
        chat("$<bossbar:Up>");
        ticks(121);
        List<String> increase = progress(player);
        // In increase mode the progress climbs from 0.0 to 1.0 instead of falling.
        assertEquals("0.0", increase.get(0));
        assertEquals("1.0", increase.get(increase.size() - 1));

        // The test expects NORMAL to be read despite the capitals, together with a fixed progress
        // of 0.5.
        append("config.yml", "bossbar_progress_mode: NORMAL\nbossbar_progress: 0.5\n");
        command("itsourconfig reload");
        // Clearing drops the first bar's lines, so index 0 is the new bar's announcement.
        player.received.clear();
        chat("$<bossbar:Fixed>");
        ticks(121);
        assertEquals(List.of("bossbar: Fixed | BLUE SOLID 0.5"), player.received.subList(0, 1));
        // In NORMAL mode the bar sends no progress update during all 121 ticks.
        assertEquals(List.of(), progress(player));
    }

    /**
     * Collects the values of the bossbar progress lines in the order received, leaving out the
     * announcement and removal lines.
     */
    private static List<String> progress(Player player) {
        return player.received.stream().filter(line -> line.startsWith("bossbar progress: "))
                .map(line -> line.substring("bossbar progress: ".length())).collect(Collectors.toList());
    }

    @Test
    void smallCapsConvertLettersButNotTags() {
        // smallcaps converts the letters of its argument or of its enclosed range and leaves tags
        // such as <red> whole. Text outside it, here x, is unchanged, and the small placeholder
        // applies the same conversion.
        assertEquals("chat: ᴀʙᴄ ʜɪ <red>ʏᴏ</red> x ᴏᴋ", chat("$<smallcaps:abc> <smallcaps>Hi <red>Yo</red></smallcaps> x <p:small:ok>"));
    }

    @Test
    void expansionGivesPlaceholderValuesToOtherPlugins() {
        // With an argument, highlight puts Bob into its value; without one, the {0} slot is left
        // as it is.
        assertEquals("<italic><aqua>Bob</aqua> <italic><aqua>{0}</aqua>", PlaceholderAPI.setPlaceholders(player, "%itsourconfig_highlight_Bob% %itsourconfig_highlight%"));
        OfflinePlayer offline = () -> null; // getPlayer() gives null: the player is offline
        assertEquals("<italic><aqua>Bob</aqua> <italic><aqua>{0}</aqua>", PlaceholderAPI.setPlaceholders(offline, "%itsourconfig_highlight_Bob% %itsourconfig_highlight%"));
    }

    @Test
    void expansionGivesColoursAsSectionCodes() {
        // Through the expansion, warn gives §c and loud gives §6§l§n. The colour comes first
        // because a legacy colour code resets any formatting set before it.
        assertEquals("§c §cDanger §6§l§n §6§l§nBig", PlaceholderAPI.setPlaceholders(player, "%itsourconfig_warn% %itsourconfig_warn_Danger% %itsourconfig_loud% %itsourconfig_loud_Big%"));
        // Section codes returned into a papi tag are turned back into the MiniMessage colour.
        assertEquals("chat: <red>Dangerx", chat("$<papi:%itsourconfig_warn_Danger%>x"));
    }

    @Test
    void debugLogsTheStepsOnlyWhenSwitchedOn() throws Exception {
        chat("$<red>hi");
        // Without debug, nothing about the modified message is logged.
        assertTrue(server.log.stream().noneMatch(line -> line.contains("Modified message")));
        append("config.yml", "debug: true\n");
        command("itsourconfig reload");
        chat("$<red>hi");
        assertTrue(server.log.contains("[INFO] [ItsOurConfig] Modified message: <red>hi"));
    }
}

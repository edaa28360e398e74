/*
 * Intercepts outgoing packets at HIGHEST priority and rewrites chat text that carries the
 * configured prefix or parse markers. Packet.getMessage reads the text and records which kind of
 * field held it; the listener flattens JSON to plain text, runs the marked part through
 * PlaceholderManager, parses the result as legacy, MiniMessage or plain text, and writes it back
 * into the same kind of field. Messages without markers, or left unchanged by processing, keep
 * their packet as it was. Which packet types arrive is set by the types given to the constructor.
 */
package dev.calvotro.itsourconfig.listeners;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.AdventureComponentConverter;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.calvotro.itsourconfig.ItsOurConfig;
import dev.calvotro.itsourconfig.managers.PlaceholderManager;
import dev.calvotro.itsourconfig.utils.DebugUtil;
import dev.calvotro.itsourconfig.utils.Message;
import dev.calvotro.itsourconfig.utils.Packet;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;

public class ChatPacketListener extends PacketAdapter {

    /**
     * One Gson parser is shared by all packets.
     */
    private static JsonParser parser = new JsonParser();

    public ChatPacketListener(ItsOurConfig plugin, PacketType... supportedPackets) {
        super(plugin, ListenerPriority.HIGHEST, supportedPackets);
    }

    @Override
    public void onPacketSending(PacketEvent event) {
        PacketContainer packet = event.getPacket();
        Message message = Packet.getMessage(packet);

        DebugUtil.log("Found Packet of type: " + event.getPacket().getType().toString(), false);

        // Nothing readable was found, so the packet is sent unchanged.
        if (message == null || message.message == null || message.message.isEmpty() || message.type == null) return;

        JsonObject jsonMessage = null;
        try {
            // Text that is not a JSON object, such as a plain string from a string field, throws
            // here; jsonMessage stays null and the raw text is used instead.
            jsonMessage = parser.parse(message.message).getAsJsonObject();
        } catch (Exception e) {
            DebugUtil.log("Failed to parse message JSON, trying STRING instead: " + e.getMessage(), false);
        }

        String originalMessage;
        // Only objects with a "text" key are flattened; any other shape keeps its raw JSON as the
        // text to check.
        if (jsonMessage != null && jsonMessage.get("text") != null) {
            originalMessage = extractTextFromJson(jsonMessage);
        } else {
            originalMessage = message.message;
        }

        String prefix = ItsOurConfig.fileConfiguration.getString("prefix", "$");
        String parsePrefix = ItsOurConfig.fileConfiguration.getString("parse_prefix", "<parse>");
        String parseSuffix = ItsOurConfig.fileConfiguration.getString("parse_suffix", "</parse>");

        // A message qualifies if it starts with the prefix or contains either marker; a lone
        // closing marker passes this check but matches no branch below, so the equality check
        // later returns.
        if (!originalMessage.startsWith(prefix) && !originalMessage.contains(parsePrefix) && !originalMessage.contains(parseSuffix)) {
            DebugUtil.log("Message doesn't contain any reformatting text.", false);
            return;
        }

        String modifiedMessage = originalMessage;

        // The prefix counts only when something follows it, e.g. "$%player_name%" processes
        // "%player_name%"; markers inside such text are not stripped here.
        if (originalMessage.startsWith(prefix) && originalMessage.length() > prefix.length()) {
            modifiedMessage = PlaceholderManager.processPlaceholders(originalMessage.substring(prefix.length()), event.getPlayer());
        } else if (originalMessage.contains(parsePrefix)) {
            int prefixIndex = originalMessage.indexOf(parsePrefix);

            if (originalMessage.contains(parseSuffix)) {
                // lastIndexOf pairs the first opening marker with the last closing one, so
                // "a<parse>x</parse>b<parse>y</parse>c" processes "x</parse>b<parse>y" as one
                // span.
                int suffixIndex = originalMessage.lastIndexOf(parseSuffix);

                // A closing marker that comes before the opening one leaves the message unchanged.
                if (suffixIndex > prefixIndex) {
                    String beforePrefix = originalMessage.substring(0, prefixIndex);
                    String betweenPrefixSuffix = originalMessage.substring(prefixIndex + parsePrefix.length(), suffixIndex);
                    String afterSuffix = originalMessage.substring(suffixIndex + parseSuffix.length());

                    String processedText = PlaceholderManager.processPlaceholders(betweenPrefixSuffix, event.getPlayer());
                    modifiedMessage = beforePrefix + processedText + afterSuffix;
                }
            } else {
                // Without a closing marker, everything after the opening marker is processed and
                // the marker itself is dropped.
                String beforePrefix = originalMessage.substring(0, prefixIndex);
                String afterPrefix = originalMessage.substring(prefixIndex + parsePrefix.length());

                String processedText = PlaceholderManager.processPlaceholders(afterPrefix, event.getPlayer());
                modifiedMessage = beforePrefix + processedText;
            }
        }
        // Nothing was processed, so the packet keeps its own styles.
        if (modifiedMessage.equals(originalMessage)) return;

        DebugUtil.log("Modified message: " + modifiedMessage, false);

        // An empty result cancels the packet so nothing is shown, e.g. a prefixed placeholder that
        // resolves to empty text.
        if (modifiedMessage.isEmpty()) {
            event.setCancelled(true);
            return;
        }

        Component coloredMessage;
        // This check comes first, so any section sign makes the whole message legacy and
        // MiniMessage tags in it stay literal text.
        if (modifiedMessage.contains("§")) {
            try {
                Bukkit.getLogger().warning("[ItsOurConfig] Legacy format detected, this is not support with MiniMessages!");
                coloredMessage = LegacyComponentSerializer.legacySection().deserialize(modifiedMessage);
            } catch (Exception e) {
                DebugUtil.log("Error parsing legacy message: " + e.getMessage(), true);
                return;
            }
        } else if (modifiedMessage.contains("<")) {
            try {
                coloredMessage = MiniMessage.miniMessage().deserialize(modifiedMessage);
            } catch (Exception e) {
                DebugUtil.log("Error parsing MiniMessage format: " + e.getMessage(), true);
                return;
            }
        } else {
            coloredMessage = Component.text(modifiedMessage);
        }

        // Serialize the message to JSON
        String newJsonMessage = GsonComponentSerializer.gson().serialize(coloredMessage);
        // Built for every packet but only written for the WRAPPED kind.
        WrappedChatComponent newComponent = WrappedChatComponent.fromJson(newJsonMessage);

        // Write the new message to the packet
        if (message.type == Message.MessageType.JSON) {
            // Index 0 is the same field Packet.getMessage read the text from, so the replacement
            // lands where the original was.
            packet.getStrings().write(0, newJsonMessage);
        } else if (message.type == Message.MessageType.WRAPPED) {
            packet.getChatComponents().write(0, newComponent);
        } else if (message.type == Message.MessageType.BUNGEE) {
            // The Adventure component is converted to BungeeCord components and wrapped in one
            // TextComponent.
            packet.getModifier().withType(TextComponent.class).write(0, new TextComponent(BungeeComponentSerializer.get().serialize(coloredMessage)));
        } else if (message.type == Message.MessageType.ADVENTURE) {
            StructureModifier<Component> modifier = packet.getModifier().withType(AdventureComponentConverter.getComponentClass());
            modifier.write(0, coloredMessage);
        }
    }

    /**
     * Joins the "text" of an object with its "extra" children depth-first, dropping all styling;
     * {"text":"$a","extra":[{"text":"b"},"c"]} gives "$abc". This is why a rewritten message loses
     * its original formatting.
     */
    private String extractTextFromJson(JsonObject json) {
        StringBuilder message = new StringBuilder();

        if (json.has("text")) {
            message.append(json.get("text").getAsString());
        }

        if (json.has("extra")) {
            for (JsonElement extraElement : json.getAsJsonArray("extra")) {
                if (extraElement.isJsonObject()) {
                    message.append(extractTextFromJson(extraElement.getAsJsonObject()));
                } else if (extraElement.isJsonPrimitive()) {
                    message.append(extraElement.getAsString());
                }
            }
        }

        return message.toString();
    }
}

/*
 * Finds chat text in a packet by trying field kinds in a fixed order: wrapped chat component, a
 * single BungeeCord TextComponent, the first string field, then a single Adventure Component. The
 * first match is returned as a Message, with its text as JSON except for the JSON kind, which
 * keeps the raw string; null means none matched. A packet with any string at index 0 is classed as
 * JSON before the Adventure field is tried.
 */
package dev.calvotro.itsourconfig.utils;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class Packet {
    public static Message getMessage(PacketContainer packet) {
        WrappedChatComponent component = packet.getChatComponents().readSafely(0);
        if (component != null) {
            String message = component.getJson();
            // An empty JSON string falls through to the later field kinds.
            if (!message.isEmpty()) {
                DebugUtil.log("Found WRAPPED String: " + message, false);
                return new Message(Message.MessageType.WRAPPED, message);
            }
        }

        StructureModifier<TextComponent> textComponentModifier = packet.getModifier().withType(TextComponent.class);

        // Only a packet with exactly one TextComponent field qualifies, so index 0 is the one
        // field.
        if (textComponentModifier.size() == 1 && textComponentModifier.readSafely(0) != null) {
            String json = ComponentSerializer.toString(textComponentModifier.readSafely(0));
            DebugUtil.log("Found BUNGEE String: " + json, false);
            return new Message(Message.MessageType.BUNGEE, json);
        }

        // Any string at index 0 stops the search here; the listener's parse and marker checks then
        // decide whether it is used.
        String rawMessage = packet.getStrings().readSafely(0);

        if (rawMessage != null) {
            DebugUtil.log("Found JSON String: " + rawMessage, false);
            return new Message(Message.MessageType.JSON, rawMessage);
        }

        StructureModifier<Component> modifier = packet.getModifier().withType(Component.class);
        if (modifier.size() == 1) {
            Component mmComponent = modifier.readSafely(0);
            if (mmComponent != null) {
                DebugUtil.log("Found ADVENTURE String: " + mmComponent, false);
                return new Message(Message.MessageType.ADVENTURE, GsonComponentSerializer.gson().serialize(mmComponent));
            }
        }

        return null;
    }
}

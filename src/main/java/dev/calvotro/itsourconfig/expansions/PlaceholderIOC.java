/*
 * Resolves PlaceholderAPI requests for this expansion by reading a "custom-placeholder.<id>"
 * section through PlaceholderFilesReader and turning it into text. onRequest first tries the
 * "<id>_<text>" form and, if no value is set under that id, falls back to treating the whole
 * params as the id. Enabled style flags become MiniMessage opening tags placed before the value. A
 * "color" type is rendered through MiniMessage into legacy section codes, while any other type is
 * run through PlaceholderManager and returned with the tags left as raw markup. Returning null
 * tells PlaceholderAPI the placeholder is unknown.
 */
package dev.calvotro.itsourconfig.expansions;

import dev.calvotro.itsourconfig.managers.PlaceholderManager;
import dev.calvotro.itsourconfig.utils.DebugUtil;
import dev.calvotro.itsourconfig.utils.PlaceholderFilesReader;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.OfflinePlayer;

public class PlaceholderIOC extends PlaceholderExpansion {

    /**
     * One MiniMessage instance is reused for every color request.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Legacy output uses the section sign, so color results come back as "§" codes.
     */
    private final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection();

    @Override
    public String getAuthor() {
        return "Example Developer";
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String getIdentifier() {
        // The identifier is the part of a placeholder before its first underscore, so params holds
        // only what follows it.
        return "ItsOurConfig";
    }

    @Override
    public String getVersion() {
        return "1.2.7";
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // "<id>_<text>" form: the text after the first underscore replaces {0} in the value
        if (params.contains("_")) {
            // The limit of 2 keeps later underscores in the text: "price_a_b" gives id "price" and
            // text "a_b". An id that itself contains an underscore is never found here, only by
            // the whole-params lookup below.
            String[] splitParams = params.split("_", 2);
            String id = splitParams[0];
            String text = splitParams[1];
            // A null default marks an unknown id; the branch is then skipped and the whole params
            // is looked up instead.
            String value = PlaceholderFilesReader.getString("custom-placeholder." + id + ".value", null);
            // Only the type "color" changes the handling; every other type, including the default,
            // is treated as plain text.
            String type = PlaceholderFilesReader.getString("custom-placeholder." + id + ".type", "string");
            boolean bold = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".bold", false);
            boolean underlined = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".underlined", false);
            boolean italic = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".italic", false);
            boolean strikethrough = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".strikethrough", false);
            boolean obfuscated = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".obfuscated", false);

            // Tags are added in a fixed order, so bold plus italic gives "<bold><italic>" before
            // the value.
            String startString = "";

            if (bold) {
                startString = startString + "<bold>";
            }
            if (underlined) {
                startString = startString + "<underlined>";
            }
            if (italic) {
                startString = startString + "<italic>";
            }
            if (strikethrough) {
                startString = startString + "<strikethrough>";
            }
            if (obfuscated) {
                startString = startString + "<obfuscated>";
            }

            if (value != null) {
                if (type.equals("color")) {
                    // The value is taken as a MiniMessage tag name, e.g. "red" becomes "<red>",
                    // and the text follows it, so "<bold><red>hello" is parsed and turned into
                    // legacy codes.
                    value = "<" + value + ">";
                    Component component = miniMessage.deserialize(startString + value + text);
                    DebugUtil.log("PlaceholderAPI Value: " + startString + value + text, false);
                    return legacySerializer.serialize(component);
                }

                // player can be null; getPlayer gives null for a player who is not online, and
                // that null is what PlaceholderManager then receives.
                value = PlaceholderManager.processPlaceholders(value, player == null ? null : player.getPlayer());

                DebugUtil.log("PlaceholderAPI Value: " + startString + value.replace("{0}", text), false);
                // The style tags stay as raw MiniMessage markup here; every "{0}" is replaced, so
                // value "Hi {0}" with text "Bob" gives "Hi Bob".
                return startString + value.replace("{0}", text);
            }
        }

        // Reached when params has no underscore or its first part named no value; the whole params
        // is the id and there is no text to substitute.
        String value = PlaceholderFilesReader.getString("custom-placeholder." + params + ".value", null);
        String type = PlaceholderFilesReader.getString("custom-placeholder." + params + ".type", "string");
        boolean bold = PlaceholderFilesReader.getBoolean("custom-placeholder." + params + ".bold", false);
        boolean underlined = PlaceholderFilesReader.getBoolean("custom-placeholder." + params + ".underlined", false);
        boolean italic = PlaceholderFilesReader.getBoolean("custom-placeholder." + params + ".italic", false);
        boolean strikethrough = PlaceholderFilesReader.getBoolean("custom-placeholder." + params + ".strikethrough", false);
        boolean obfuscated = PlaceholderFilesReader.getBoolean("custom-placeholder." + params + ".obfuscated", false);

        String startString = "";

        if (bold) {
            startString = startString + "<bold>";
        }
        if (underlined) {
            startString = startString + "<underlined>";
        }
        if (italic) {
            startString = startString + "<italic>";
        }
        if (strikethrough) {
            startString = startString + "<strikethrough>";
        }
        if (obfuscated) {
            startString = startString + "<obfuscated>";
        }

        if (value != null) {
            if (type.equals("color")) {
                value = "<" + value + ">";
                // A letter is appended so the codes, with no text after them, are written out by
                // the serializer; it is dropped again.
                Component parsedValue = miniMessage.deserialize(startString + value + "e");
                // The trailing letter is left out of the debug line, which shows only the tags.
                DebugUtil.log("PlaceholderAPI Value: " + startString + value, false);
                String legacyValue = legacySerializer.serialize(parsedValue);
                // For example "<red>" plus the letter serializes to "§ce", and dropping the last
                // character leaves "§c", a bare color code usable as a prefix.
                return legacyValue.substring(0, legacyValue.length() - 1);
            }

            value = PlaceholderManager.processPlaceholders(value, player == null ? null : player.getPlayer());

            DebugUtil.log("PlaceholderAPI Value: " + startString + value, false);
            // No "{0}" substitution happens in this form, since there is no text part.
            return startString + value;
        }

        // Null when no file defines a value for the id.
        return null;
    }
}

/*
 * Expands this plugin's own angle-bracket tags in a message for one player and returns the text
 * that is left. processPlaceholders calls process, which works in a fixed order. It replaces <p:>
 * custom placeholders read through PlaceholderFilesReader, then <papi:> tags through
 * PlaceholderAPI. When sending is on, it shows and removes <actionbar:>, <title:> and <bossbar:>
 * tags. It then turns <smallcaps:> tags and <smallcaps> blocks into mapped letters and strips
 * every backslash. Screen-tag bodies pass through processNonPlaceholderText, processColour and
 * SmallCaps, which turn MiniMessage markup into section-sign codes, and process calls itself for
 * placeholder values and small-caps blocks.
 */
package dev.calvotro.itsourconfig.managers;

import dev.calvotro.itsourconfig.ItsOurConfig;
import dev.calvotro.itsourconfig.utils.DebugUtil;
import dev.calvotro.itsourconfig.utils.PlaceholderFilesReader;

import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class PlaceholderManager {
    /**
     * Shared lookup table for SmallCaps, filled once when the class loads. Each ASCII letter,
     * upper or lower case, maps to one replacement character. Any character with no entry is
     * copied unchanged.
     */
    private static final HashMap<Character, Character> smallCapsMap = new HashMap<>();

    static {
        smallCapsMap.put('A', '\u1D00');
        smallCapsMap.put('B', '\u0299');
        smallCapsMap.put('C', '\u1D04');
        smallCapsMap.put('D', '\u1D05');
        smallCapsMap.put('E', '\u1D07');
        smallCapsMap.put('F', '\uA730');
        smallCapsMap.put('G', '\u0262');
        smallCapsMap.put('H', '\u029C');
        smallCapsMap.put('I', '\u026A');
        smallCapsMap.put('J', '\u1D0A');
        smallCapsMap.put('K', '\u1D0B');
        smallCapsMap.put('L', '\u029F');
        smallCapsMap.put('M', '\u1D0D');
        smallCapsMap.put('N', '\u0274');
        smallCapsMap.put('O', '\u1D0F');
        smallCapsMap.put('P', '\u1D18');
        smallCapsMap.put('Q', '\u01EB');
        smallCapsMap.put('R', '\u0280');
        smallCapsMap.put('S', '\uA731');
        smallCapsMap.put('T', '\u1D1B');
        smallCapsMap.put('U', '\u1D1C');
        smallCapsMap.put('V', '\u1D20');
        smallCapsMap.put('W', '\u1D21');
        smallCapsMap.put('X', 'x');
        smallCapsMap.put('Y', '\u028F');
        smallCapsMap.put('Z', '\u1D22');
        // This must run after all 26 uppercase puts, or get would return null. Each lowercase
        // letter copies its uppercase entry, so 'a' and 'A' give the same character, and 'x' gets
        // the same plain 'x' that 'X' has.
        for (char c = 'a'; c <= 'z'; c++) {
            smallCapsMap.put(c, smallCapsMap.get(Character.toUpperCase(c)));
        }
    }

    /**
     * Runs the full pass with nested placeholder values expanded and screen tags sent. The same
     * player receives the action bar, title and boss bar output and is handed to PlaceholderAPI.
     */
    public static String processPlaceholders(String text, Player player) {
        DebugUtil.log("Processing placeholders: " + text, false);
        text = process(text, player, true, true);
        return text;
    }

    /**
     * nested decides whether a non-colour placeholder value is itself run through process. send
     * decides whether the action bar, title and boss bar stages run at all. Each stage scans the
     * text left by the stage before it, and no stage runs twice in one call.
     */
    private static String process(String text, Player player, boolean nested, boolean send) {
        DebugUtil.log("Starting placeholder process for STRING: " + text, false);

        // Handle <p:> tags
        DebugUtil.log("Starting to process Placeholders", false);
            // The body is one or more characters that are neither angle bracket, or whole inner
            // <...> tags, matched lazily. So <p:greet:<red>> captures 'greet:<red>', while a bare
            // < or > inside the body prevents a match.
            Pattern pattern = Pattern.compile("<p:((?:<[^>]+?>|[^<>])+?)>");
            Matcher matcher = pattern.matcher(text);

            while (matcher.find()) {
                String placeholderContent = matcher.group(1);
                // Each key is first read with the whole body as the id. value defaults to the text
                // 'invalid placeholder', type to 'string', and every style flag to false.
                String processedValue = PlaceholderFilesReader.getString("custom-placeholder." + placeholderContent + ".value", "invalid placeholder");
                String type = PlaceholderFilesReader.getString("custom-placeholder." + placeholderContent + ".type", "string");
                boolean bold = PlaceholderFilesReader.getBoolean("custom-placeholder." + placeholderContent + ".bold", false);
                boolean underlined = PlaceholderFilesReader.getBoolean("custom-placeholder." + placeholderContent + ".underlined", false);
                boolean italic = PlaceholderFilesReader.getBoolean("custom-placeholder." + placeholderContent + ".italic", false);
                boolean strikethrough = PlaceholderFilesReader.getBoolean("custom-placeholder." + placeholderContent + ".strikethrough", false);
                boolean obfuscated = PlaceholderFilesReader.getBoolean("custom-placeholder." + placeholderContent + ".obfuscated", false);
                boolean smallcaps = PlaceholderFilesReader.getBoolean("custom-placeholder." + placeholderContent + ".smallcaps", false);

                // A colon splits the body once into an id and a message, and all seven settings
                // are read again under the id, with {0} in the value becoming the message.
                // Example: with value 'Hi {0}' under id welcome, <p:welcome:world> gives 'Hi
                // world', and <p:a:b:c> gives id 'a' and message 'b:c'.
                if (placeholderContent.contains(":")) {
                    String[] splitParams = placeholderContent.split(":", 2);
                    String id = splitParams[0];
                    String message = splitParams[1];

                    // Get placeholder properties using the ID
                    processedValue = PlaceholderFilesReader.getString("custom-placeholder." + id + ".value", "invalid placeholder")
                            .replace("{0}", message); // Replace {0} with the message in the value
                    type = PlaceholderFilesReader.getString("custom-placeholder." + id + ".type", "string");
                    bold = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".bold", false);
                    underlined = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".underlined", false);
                    italic = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".italic", false);
                    strikethrough = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".strikethrough", false);
                    obfuscated = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".obfuscated", false);
                    smallcaps = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".smallcaps", false);
                }

                DebugUtil.log("Found placeholder: " + placeholderContent, false);

                // Recursively process nested placeholders in processedValue
                if (nested && !Objects.equals(type, "color")) {
                    // The inner call passes nested=false, so placeholders inside this value are
                    // replaced but their own values are not expanded again; that caps recursion at
                    // one level. Colour values skip this step because they become a tag name.
                    processedValue = process(processedValue, player, false, true);
                }

                // startIndex is the end of the opening tag in the current text. The search for its
                // matching </p> starts there.
                int startIndex = matcher.end();

                String textAfter = text.substring(startIndex);
                int endIndex = -1;
                Pattern closePattern = Pattern.compile("</p>");
                Matcher closeMatcher = closePattern.matcher(textAfter);

                // The matching close is the first </p> whose preceding text holds as many <p:>
                // openings as </p> closings, so closes that belong to inner tags are skipped.
                // Example: after <p:a> in '<p:a>x<p:b>y</p>z</p>', the first </p> follows one
                // opening and no close; the second follows one of each and is chosen.
                while (closeMatcher.find()) {
                    String closeText = textAfter.substring(0, closeMatcher.start());
                    Matcher openTagMatcher = pattern.matcher(closeText);
                    Matcher closeTagMatcher = closePattern.matcher(closeText);

                    int openCount = 0;
                    while (openTagMatcher.find()) {
                        openCount++;
                    }

                    int closeCount = 0;
                    while (closeTagMatcher.find()) {
                        closeCount++;
                    }

                    if (openCount == closeCount) {
                        endIndex = closeMatcher.start();
                        break;
                    }
                }

                DebugUtil.log("End index before: " + endIndex, false);
                // endIndex was relative to textAfter. Adding startIndex makes it an index into
                // text, while -1 (no matching close) stays -1.
                if (endIndex != -1) {
                    endIndex = startIndex + endIndex;
                }
                DebugUtil.log("End index after: " + endIndex, false);

                String startString = "";
                String endString = "";

                if (bold) {
                    startString += "<bold>";
                    endString = "</bold>" + endString;
                }
                if (underlined) {
                    startString += "<underlined>";
                    endString = "</underlined>" + endString;
                }
                if (italic) {
                    startString += "<italic>";
                    endString = "</italic>" + endString;
                }
                if (strikethrough) {
                    startString += "<strikethrough>";
                    endString = "</strikethrough>" + endString;
                }
                if (obfuscated) {
                    startString += "<obfuscated>";
                    endString = "</obfuscated>" + endString;
                }
                if (smallcaps) {
                    startString += "<smallcaps>";
                    endString = "</smallcaps>" + endString;
                }

                String opening = null;
                if (processedValue != null) {
                    // The matching </p> is rewritten before the opening tag is replaced. It lies
                    // after matcher.end(), so matcher.start() and matcher.end() still point at the
                    // opening in the edited text. endIndex + 4 skips the four characters of
                    // '</p>'.
                    switch (type.toLowerCase()) {
                        case "color":
                            if (endIndex != -1) {
                                String additionalText = "</" + processedValue.toLowerCase() + ">" + endString;
                                text = text.substring(0, endIndex) + additionalText + text.substring(endIndex + 4);
                            }
                            // The value is lowercased and used as a tag name, so a value of "RED"
                            // turns the tag into <red> and its </p> into </red>. The style
                            // closings in endString go in the reverse order of the openings.
                            opening = startString + "<" + processedValue.toLowerCase() + ">";
                            break;
                        // A string placeholder puts its value in place of the tag and only the
                        // style closings at the matching </p>. With bold set, '<p:x>text</p>'
                        // becomes '<bold>' + value + 'text</bold>'.
                        case "string":
                            if (endIndex != -1) {
                                text = text.substring(0, endIndex) + endString + text.substring(endIndex + 4);
                            }
                            opening = startString + processedValue;
                            break;
                        // An unknown type leaves opening null. The tag and its </p> stay in the
                        // text, and the search resumes just after the tag.
                        default:
                            DebugUtil.log("Unknown placeholder type: " + type, true);
                            break;
                    }
                }
                // Only this tag is replaced, and the search goes on after its replacement in the
                // rebuilt text.
                int nextIndex = matcher.end();
                if (opening != null) {
                    text = text.substring(0, matcher.start()) + opening + text.substring(matcher.end());
                    // nextIndex points just past the inserted text. Example: a 6-character tag at
                    // index 10 replaced by a 3-character value gives 13, so the value itself is
                    // never scanned for <p:> tags.
                    nextIndex = matcher.start() + opening.length();
                }
                matcher = pattern.matcher(text).region(nextIndex, text.length());
            }

            // Handle <papi:> tags using PlaceholderAPI
        DebugUtil.log("Starting to process PlaceholderAPI", false);
            // Same body pattern as for <p:>, so a PlaceholderAPI identifier may contain inner
            // <...> tags.
            Pattern papiPattern = Pattern.compile("<papi:((?:<[^>]+?>|[^<>])+?)>");
            Matcher papiMatcher = papiPattern.matcher(text);

            // text.replace swaps every identical copy of the tag at once, while papiMatcher keeps
            // scanning the string it was created on. A later duplicate therefore finds nothing
            // left to replace.
            while (papiMatcher.find()) {
                String papiText = papiMatcher.group(1);
                DebugUtil.log("Found PlaceholderAPI tag: " + papiText, false);

                // The plugin check runs only once a tag is found. If PlaceholderAPI is absent or
                // disabled, the loop stops and every remaining <papi:> tag stays in the text.
                if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") || Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
                    DebugUtil.log("PlaceholderAPI is not installed, skipping", true);
                    break;
                }

                String parsedValue = PlaceholderAPI.setPlaceholders(player, papiText);
                // A null result leaves the tag in place and the scan moves on.
                if (parsedValue != null) {
                    text = text.replace(papiMatcher.group(0), parsedValue);
                } else {
                    DebugUtil.log("Failed to parse PlaceholderAPI tag: " + papiText, true);
                }
            }

        // When send is false, none of these three stages runs and their tags remain in the
        // returned text.
        if (send) {
            // Handle <actionbar:> tags
        DebugUtil.log("Starting to process ActionBar", false);
            Pattern actionbarPattern = Pattern.compile("<actionbar:((?:<[^>]+?>|[^<>])+?)>");
            Matcher actionbarMatcher = actionbarPattern.matcher(text);
            while (actionbarMatcher.find()) {
                // The text before the tag is rendered to legacy codes so the action bar can begin
                // with the colours and styles in effect there. Only the section-sign pairs are
                // kept from it.
                String preActionbarText = text.substring(0, actionbarMatcher.start()).trim() + "e";
                // Small caps carry over only when the earlier text holds a <smallcaps> opening and
                // no </smallcaps> at all. One closed block before the tag turns this off even if a
                // later block is still open.
                boolean containsSmallcaps = preActionbarText.contains("<smallcaps>") && !preActionbarText.contains("</smallcaps>");

                DebugUtil.log("Pre-actionbar text: " + preActionbarText, false);
                DebugUtil.log("Smallcaps check: " + containsSmallcaps, false);

                // Section signs already in the text are swapped for this marker before MiniMessage
                // parsing and put back after serialization, so MiniMessage never sees them.
                final String LEGACY_PLACEHOLDER = "&IOC&LEG_PLACE&";
                preActionbarText = preActionbarText.replace("§", LEGACY_PLACEHOLDER);

                try {
                    Component component = MiniMessage.miniMessage().deserialize(preActionbarText);
                    preActionbarText = LegacyComponentSerializer.legacySection().serialize(component);
                    preActionbarText = preActionbarText.replace(LEGACY_PLACEHOLDER, "§");
                } catch (Exception e) {
                    DebugUtil.log("Error processing text with MiniMessage and legacy formats: " + e.getMessage(), true);
                    // A parse failure returns the text as it stands. That skips any remaining
                    // screen tags, both small-caps stages and backslash removal.
                    return text;
                }

                DebugUtil.log("pre-text remove actionbar text: " + preActionbarText, false);

                // Collects, in order, every section sign followed by a letter or digit and drops
                // the visible characters, leaving only the codes to prefix the body.
                Pattern colorPattern = Pattern.compile("§[a-zA-Z0-9]");
                Matcher colorMatcher = colorPattern.matcher(preActionbarText);
                StringBuilder result = new StringBuilder();

                // Example: '<red>Hi <actionbar:go>' gives pre-text '<red>Hie' and legacy '§cHie'.
                // formattedText is '§c', and the bar shows '§c' followed by 'go'.
                while (colorMatcher.find()) {
                    result.append(colorMatcher.group());
                }

                String formattedText = result.toString();
                DebugUtil.log("Text removed actionbar text: " + formattedText, false);

                String actionbarText = actionbarMatcher.group(1);
                DebugUtil.log("Found actionbar tag: " + actionbarText, false);

                // processNonPlaceholderText resolves placeholders and small-caps tags inside the
                // body. processColour then turns MiniMessage tags into section-sign codes, which
                // SmallCaps leaves intact.
                actionbarText = processNonPlaceholderText(actionbarText, player, true);

                actionbarText = processColour(actionbarText);
                if (containsSmallcaps) {actionbarText = SmallCaps(actionbarText);}

                // fromLegacyText reads the section-sign codes. The prefix comes first, so codes
                // inside the body override it.
                player.spigot().sendMessage(
                        ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(formattedText + actionbarText)
                );

                // Every identical copy of the tag is removed, so a repeated action bar tag is
                // shown only once.
                text = text.replace(actionbarMatcher.group(0), "");
                // text was shortened, so the matcher is made again on it and finds the next tag.
                actionbarMatcher = actionbarPattern.matcher(text);
            }

            // Handle <title:> tags
        DebugUtil.log("Starting to process Titles", false);
            // Both parts use the body pattern lazily, so the split falls at the first colon
            // outside an inner tag. <title:A:B:C> gives title 'A' and subtitle 'B:C'.
            Pattern titlePattern = Pattern.compile("<title:((?:<[^>]+?>|[^<>])+?):((?:<[^>]+?>|[^<>])+?)>");
            Matcher titleMatcher = titlePattern.matcher(text);
            while (titleMatcher.find()) {
                // Same prefix, small-caps and legacy-code steps as for the action bar. Here the
                // prefix goes in front of both the title and the subtitle.
                String preTitleText = text.substring(0, titleMatcher.start()).trim() + "e";
                boolean containsSmallcaps = preTitleText.contains("<smallcaps>") && !preTitleText.contains("</smallcaps>");

                DebugUtil.log("Pre-title text: " + preTitleText, false);
                DebugUtil.log("Smallcaps check: " + containsSmallcaps, false);

                // Temporarily replace legacy color codes
                final String LEGACY_PLACEHOLDER = "&IOC&LEG_PLACE&";
                preTitleText = preTitleText.replace("§", LEGACY_PLACEHOLDER);

                try {
                    // Process the text with MiniMessage
                    Component component = MiniMessage.miniMessage().deserialize(preTitleText);
                    preTitleText = LegacyComponentSerializer.legacySection().serialize(component);

                    // Restore legacy color codes
                    preTitleText = preTitleText.replace(LEGACY_PLACEHOLDER, "§");
                } catch (Exception e) {
                    DebugUtil.log("Error processing text with MiniMessage and legacy formats: " + e.getMessage(), true);
                    return text;
                }

                DebugUtil.log("pre-text remove title text: " + preTitleText, false);

                Pattern colorPattern = Pattern.compile("§[a-zA-Z0-9]");
                Matcher colorMatcher = colorPattern.matcher(preTitleText);
                StringBuilder result = new StringBuilder();

                while (colorMatcher.find()) {
                    result.append(colorMatcher.group());
                }

                String formattedText = result.toString();
                DebugUtil.log("Text removed title text: " + formattedText, false);

                String titleText = titleMatcher.group(1);
                String subtitleText = titleMatcher.group(2);
                DebugUtil.log("Found title tag: " + titleText, false);

                titleText = processNonPlaceholderText(titleText, player, true);
                subtitleText = processNonPlaceholderText(subtitleText, player, true);

                titleText = processColour(titleText);
                subtitleText = processColour(subtitleText);
                if (containsSmallcaps) {
                    titleText = SmallCaps(titleText);
                    subtitleText = SmallCaps(subtitleText);
                }

                // Fade-in, stay and fade-out are read from the plugin config on every title and
                // passed to Bukkit in ticks.
                player.sendTitle(formattedText + titleText, formattedText + subtitleText, ItsOurConfig.fileConfiguration.getInt("title_fadeIn"), ItsOurConfig.fileConfiguration.getInt("title_duration"), ItsOurConfig.fileConfiguration.getInt("title_fadeOut"));
                // All identical copies are removed and the matcher is rebuilt on the shortened
                // text.
                text = text.replace(titleMatcher.group(0), "");
                titleMatcher = titlePattern.matcher(text);
            }

            // Handle <bossbar:> tags
        DebugUtil.log("Starting to process Bossbars", false);
            Pattern bossBarPattern = Pattern.compile("<bossbar:((?:<[^>]+?>|[^<>])+?)>");
            Matcher bossBarMatcher = bossBarPattern.matcher(text);
            while (bossBarMatcher.find()) {
                // The same prefix steps run as for the action bar, but formattedText is only
                // logged. The boss bar title is built from the body alone.
                String preBossbarText = text.substring(0, bossBarMatcher.start()).trim() + "e";
                boolean containsSmallcaps = preBossbarText.contains("<smallcaps>") && !preBossbarText.contains("</smallcaps>");

                DebugUtil.log("Pre-bossbar text: " + preBossbarText, false);
                DebugUtil.log("Smallcaps check: " + containsSmallcaps, false);

                // Temporarily replace legacy color codes
                final String LEGACY_PLACEHOLDER = "&IOC&LEG_PLACE&";
                preBossbarText = preBossbarText.replace("§", LEGACY_PLACEHOLDER);

                try {
                    // Process the text with MiniMessage
                    Component component = MiniMessage.miniMessage().deserialize(preBossbarText);
                    preBossbarText = LegacyComponentSerializer.legacySection().serialize(component);

                    // Restore legacy color codes
                    preBossbarText = preBossbarText.replace(LEGACY_PLACEHOLDER, "§");
                } catch (Exception e) {
                    DebugUtil.log("Error processing text with MiniMessage and legacy formats: " + e.getMessage(), true);
                    return text;
                }

                DebugUtil.log("pre-text remove bossbar text: " + preBossbarText, false);

                Pattern colorPattern = Pattern.compile("§[a-zA-Z0-9]");
                Matcher colorMatcher = colorPattern.matcher(preBossbarText);
                StringBuilder result = new StringBuilder();

                while (colorMatcher.find()) {
                    result.append(colorMatcher.group());
                }

                String formattedText = result.toString();
                DebugUtil.log("Text removed bossbar text: " + formattedText, false);

                String bossBarText = bossBarMatcher.group(1);
                DebugUtil.log("Found bossbar tag: " + bossBarText, false);

                bossBarText = processNonPlaceholderText(bossBarText, player, true);

                bossBarText = processColour(bossBarText);
                if (containsSmallcaps) {bossBarText = SmallCaps(bossBarText);}

                // bossbar_color and bossbar_style must be exact constant names of BarColor and
                // BarStyle, such as RED or SOLID. valueOf throws on any other name, and nothing
                // here catches that.
                BossBar bar = Bukkit.createBossBar(
                        bossBarText,
                        BarColor.valueOf(ItsOurConfig.fileConfiguration.getString("bossbar_color")),
                        BarStyle.valueOf(ItsOurConfig.fileConfiguration.getString("bossbar_style")),
                        new BarFlag[0]
                );

                // setProgress accepts only 0 to 1, so the configured start value is clamped first:
                // 1.5 becomes 1 and -0.2 becomes 0.
                double DefaultProgress = ItsOurConfig.fileConfiguration.getDouble("bossbar_progress");
                if (DefaultProgress < 0) {
                    DefaultProgress = 0;
                } else if (DefaultProgress > 1) {
                    DefaultProgress = 1;
                }

                bar.setProgress(DefaultProgress);
                bar.setVisible(true);
                bar.addPlayer(player);
                DebugUtil.log("bossbar created", false);

                // Each boss bar tag gets its own bar and its own repeating task. The task runs at
                // once and then every 20 ticks, so secondsLeft counts about one per second.
                new BukkitRunnable() {
                    // Read once when the task is created. The progress division below reads
                    // bossbar_duration again on every run.
                    int secondsLeft = ItsOurConfig.fileConfiguration.getInt("bossbar_duration");
                    final String progressStyle = ItsOurConfig.fileConfiguration.getString("bossbar_progress_mode", "NORMAL");

                    @Override
                    public void run() {
                        // The bar is removed on the run where secondsLeft is -1; with duration 5
                        // that is the seventh run, about six seconds in. cancel() stops later
                        // runs, but this run still finishes, so progress is set once more and
                        // secondsLeft drops to -2.
                        if (secondsLeft < 0) {
                            bar.removeAll();
                            bar.setVisible(false);
                            DebugUtil.log("bossbar removed", false);
                            cancel();
                        }

                        if (progressStyle.toUpperCase().equals("INCREASE")) {
                            // With a duration of 5, INCREASE goes 0.0, 0.2 … 1.0 and DECREASE goes
                            // 1.0, 0.8 … 0.0. The clamps hold the overshoot at secondsLeft -1
                            // inside 0..1. A duration under 1 divides by 1, not by 0. Any other
                            // mode leaves the bar at its initial progress.
                            double progress = 1 - ((double) secondsLeft / Math.max(1, ItsOurConfig.fileConfiguration.getInt("bossbar_duration")));
                            if (progress < 0) {
                                progress = 0;
                            } else if (progress > 1) {
                                progress = 1;
                            }
                            bar.setProgress(progress);
                        } else if (progressStyle.toUpperCase().equals("DECREASE")) {
                            double progress = ((double) secondsLeft / Math.max(1, ItsOurConfig.fileConfiguration.getInt("bossbar_duration")));
                            if (progress < 0) {
                                progress = 0;
                            } else if (progress > 1) {
                                progress = 1;
                            }
                            bar.setProgress(progress);
                        }
                        secondsLeft--;
                    }
                }.runTaskTimer(ItsOurConfig.getInstance(), 0L, 20L);

                // Every identical copy of the tag is removed, and the matcher is rebuilt so the
                // next boss bar tag is found in the shortened text.
                text = text.replace(bossBarMatcher.group(0), "");
                bossBarMatcher = bossBarPattern.matcher(text);
            }
        }

        // Handle <smallcaps:> tags
        DebugUtil.log("Starting to process Smallcaps", false);
            // The body goes through processNonPlaceholderText without a colour pass, so
            // MiniMessage tags in it stay as tags. SmallCaps then leaves those tags unchanged.
            Pattern smallCapsPattern = Pattern.compile("<smallcaps:((?:<[^>]+?>|[^<>])+?)>");
            Matcher smallCapsMatcher = smallCapsPattern.matcher(text);

            // text.replace swaps all identical copies, and the matcher keeps scanning the original
            // string, as in the <papi:> loop.
            while (smallCapsMatcher.find()) {
                String smallCapsText = smallCapsMatcher.group(1);
                DebugUtil.log("Found smallcaps tag: " + smallCapsText, false);
                smallCapsText = processNonPlaceholderText(smallCapsText, player, false);
                text = text.replace(smallCapsMatcher.group(0), SmallCaps(smallCapsText));
            }
    
            // Block form: the closing is found with the same open/close counting as for </p>. A
            // block with no matching </smallcaps> runs to the end of the text.
            Pattern smallCapsPattern2 = Pattern.compile("<smallcaps>");
            Matcher smallCapsMatcher2 = smallCapsPattern2.matcher(text);

            while (smallCapsMatcher2.find()) {
                int startIndex = smallCapsMatcher2.end();
                String textAfter = text.substring(startIndex);
                int endIndex = -1;
                Pattern closePattern = Pattern.compile("</smallcaps>");
                Matcher closeMatcher = closePattern.matcher(textAfter);

                while (closeMatcher.find()) {
                    String closeText = textAfter.substring(0, closeMatcher.start());
                    Matcher openTagMatcher = smallCapsPattern2.matcher(closeText);
                    Matcher closeTagMatcher = closePattern.matcher(closeText);

                    int openCount = 0;
                    while (openTagMatcher.find()) {
                        openCount++;
                    }

                    int closeCount = 0;
                    while (closeTagMatcher.find()) {
                        closeCount++;
                    }

                    if (openCount == closeCount) {
                        endIndex = closeMatcher.start();
                        break;
                    }
                }

                if (endIndex == -1) {
                    endIndex = textAfter.length();
                }

                String smallCapsText = text.substring(startIndex, startIndex + endIndex);
                // The block content is fully processed with sending on before conversion, so
                // screen tags inside it are still sent. Tags it produces are then kept as tags by
                // SmallCaps.
                smallCapsText = process(smallCapsText, player, true, true);
                String smallCaps = SmallCaps(smallCapsText);

                String beforeSmallCaps = text.substring(0, smallCapsMatcher2.start());
                // The 12-character '</smallcaps>' is cut only when it exists. For an unclosed
                // block, endIndex equals the rest of the text, so the sum exceeds text.length()
                // and nothing follows.
                if (startIndex + endIndex + "</smallcaps>".length() <= text.length()) {
                    String afterSmallCaps = text.substring(startIndex + endIndex + "</smallcaps>".length());
                    text = beforeSmallCaps + smallCaps + afterSmallCaps;
                } else {
                    text = beforeSmallCaps + smallCaps;
                }

                // The block has been replaced, so the matcher starts again from the beginning of
                // the new text.
                smallCapsMatcher2 = smallCapsPattern2.matcher(text);
                DebugUtil.log("Text after replacement: " + text, false);
            }

        // Remove escape characters
        DebugUtil.log("Starting to remove '\\' from text", false);
        // Every backslash is removed wherever it stands. Nested calls have already stripped those
        // in their own parts.
        text = text.replace("\\", "");
        DebugUtil.log("Ended placeholder process with STRING: " + text, false);
        return text;
    }

    /**
     * Converts MiniMessage markup to a legacy section-sign string, so '<red>Hi' becomes '§cHi'.
     * Existing section signs hide behind the marker while parsing and are restored afterwards. On
     * an exception, the error is logged and text is returned as it stood.
     */
    private static String processColour(String text) {
        final String LEGACY_PLACEHOLDER = "&IOC&LEG_PLACE&";
        text = text.replace("§", LEGACY_PLACEHOLDER);

        try {
            // Deserialize using MiniMessage
            DebugUtil.log("Before MiniMessage deserialization: " + text, false);
            Component component = MiniMessage.miniMessage().deserialize(text);

            // Serialize back to legacy format
            text = LegacyComponentSerializer.legacySection().serialize(component);
            DebugUtil.log("After MiniMessage serialization: " + text, false);

            // Replace placeholder back to §
            if (text.contains(LEGACY_PLACEHOLDER)) {
                text = text.replace(LEGACY_PLACEHOLDER, "§");
            } else {
                DebugUtil.log("LEGACY_PLACEHOLDER not found after deserialization!", false);
            }
        } catch (Exception e) {
            DebugUtil.log("Error processing text with MiniMessage and legacy formats: " + e.getMessage(), true);
        }
        return text;
    }

    /**
     * Maps each visible character through smallCapsMap. Characters from '<' to the next '>' are
     * copied unchanged so MiniMessage tags keep their names. A section sign is copied together
     * with the character after it, so legacy codes stay valid. Example: '<red>Hi §aok' keeps
     * '<red>' and '§a' and maps H, i, o and k.
     */
    private static String SmallCaps(String text) {
        StringBuilder result = new StringBuilder();
        boolean inTag = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (c == '<') {
                inTag = true;
                result.append(c);
            } else if (c == '>') {
                inTag = false;
                result.append(c);
            } else if (!inTag && c == '§' && i + 1 < text.length()) {
                result.append(c);
                result.append(text.charAt(i + 1));
                i++; // Skip the next character
            } else if (inTag) {
                result.append(c);
            } else {
                // Digits, spaces, punctuation and other characters have no entry and are copied as
                // they are.
                result.append(smallCapsMap.getOrDefault(c, c));
            }
        }

        return result.toString();
    }

    /**
     * Prepares a screen-tag body. It runs the same <p:> and <papi:> steps as process, then
     * <smallcaps:> tags, an optional colour pass, <smallcaps> blocks and backslash removal. It
     * sends nothing itself, but the process calls it makes can.
     */
    private static String processNonPlaceholderText(String text, Player player, boolean color) {

        // Handle <p:> tags
        Pattern pattern = Pattern.compile("<p:((?:<[^>]+?>|[^<>])+?)>");
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            String placeholderContent = matcher.group(1);
            String processedValue = PlaceholderFilesReader.getString("custom-placeholder." + placeholderContent + ".value", "invalid placeholder");
            String type = PlaceholderFilesReader.getString("custom-placeholder." + placeholderContent + ".type", "string");
            boolean bold = PlaceholderFilesReader.getBoolean("custom-placeholder." + placeholderContent + ".bold", false);
            boolean underlined = PlaceholderFilesReader.getBoolean("custom-placeholder." + placeholderContent + ".underlined", false);
            boolean italic = PlaceholderFilesReader.getBoolean("custom-placeholder." + placeholderContent + ".italic", false);
            boolean strikethrough = PlaceholderFilesReader.getBoolean("custom-placeholder." + placeholderContent + ".strikethrough", false);
            boolean obfuscated = PlaceholderFilesReader.getBoolean("custom-placeholder." + placeholderContent + ".obfuscated", false);
            boolean smallcaps = PlaceholderFilesReader.getBoolean("custom-placeholder." + placeholderContent + ".smallcaps", false);

            if (placeholderContent.contains(":")) {
                String[] splitParams = placeholderContent.split(":", 2);
                String id = splitParams[0];
                String message = splitParams[1];

                // Get placeholder properties using the ID
                processedValue = PlaceholderFilesReader.getString("custom-placeholder." + id + ".value", "invalid placeholder")
                        .replace("{0}", message); // Replace {0} with the message in the value
                type = PlaceholderFilesReader.getString("custom-placeholder." + id + ".type", "string");
                bold = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".bold", false);
                underlined = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".underlined", false);
                italic = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".italic", false);
                strikethrough = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".strikethrough", false);
                obfuscated = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".obfuscated", false);
                smallcaps = PlaceholderFilesReader.getBoolean("custom-placeholder." + id + ".smallcaps", false);
            }

            // Unlike in process, the value is always expanded, colour types included, with one
            // nesting level and sending on.
            DebugUtil.log("Found placeholder: " + placeholderContent, false);

            // Recursively process nested placeholders in processedValue
            processedValue = process(processedValue, player, false, true);

            int startIndex = matcher.end();

            String textAfter = text.substring(startIndex);
            int endIndex = -1;
            Pattern closePattern = Pattern.compile("</p>");
            Matcher closeMatcher = closePattern.matcher(textAfter);

            // Same counting as in process: the first </p> with equal openings and closings before
            // it is the match.
            while (closeMatcher.find()) {
                String closeText = textAfter.substring(0, closeMatcher.start());
                Matcher openTagMatcher = pattern.matcher(closeText);
                Matcher closeTagMatcher = closePattern.matcher(closeText);

                int openCount = 0;
                while (openTagMatcher.find()) {
                    openCount++;
                }

                int closeCount = 0;
                while (closeTagMatcher.find()) {
                    closeCount++;
                }

                if (openCount == closeCount) {
                    endIndex = closeMatcher.start();
                    break;
                }
            }

            if (endIndex != -1) {
                endIndex = startIndex + endIndex;
            }

            String startString = "";
            String endString = "";

            if (bold) {
                startString += "<bold>";
                endString = "</bold>" + endString;
            }
            if (underlined) {
                startString += "<underlined>";
                endString = "</underlined>" + endString;
            }
            if (italic) {
                startString += "<italic>";
                endString = "</italic>" + endString;
            }
            if (strikethrough) {
                startString += "<strikethrough>";
                endString = "</strikethrough>" + endString;
            }
            if (obfuscated) {
                startString += "<obfuscated>";
                endString = "</obfuscated>" + endString;
            }
            if (smallcaps) {
                startString += "<smallcaps>";
                endString = "</smallcaps>" + endString;
            }

            // Rewritten as in process: the closing goes first so the opening's indices stay valid,
            // then the opening, with each style closed at the matching </p>.
            String opening = null;
            if (processedValue != null) {
                switch (type.toLowerCase()) {
                    case "color":
                        if (endIndex != -1) {
                            String additionalText = "</" + processedValue.toLowerCase() + ">" + endString;
                            text = text.substring(0, endIndex) + additionalText + text.substring(endIndex + 4);
                        }
                        opening = startString + "<" + processedValue.toLowerCase() + ">";
                        break;
                    case "string":
                        if (endIndex != -1) {
                            text = text.substring(0, endIndex) + endString + text.substring(endIndex + 4);
                        }
                        opening = startString + processedValue;
                        break;
                    default:
                        DebugUtil.log("Unknown placeholder type: " + type, true);
                        break;
                }
            }
            // The search resumes just past the inserted text, or just past an unchanged tag whose
            // type is unknown.
            int nextIndex = matcher.end();
            if (opening != null) {
                text = text.substring(0, matcher.start()) + opening + text.substring(matcher.end());
                nextIndex = matcher.start() + opening.length();
            }
            matcher = pattern.matcher(text).region(nextIndex, text.length());
        }

        // Handle <papi:> tags using PlaceholderAPI
        Pattern papiPattern = Pattern.compile("<papi:((?:<[^>]+?>|[^<>])+?)>");
        Matcher papiMatcher = papiPattern.matcher(text);

        while (papiMatcher.find()) {
            String papiText = papiMatcher.group(1);
            DebugUtil.log("Found PlaceholderAPI tag: " + papiText, false);

            // If PlaceholderAPI is missing, every remaining <papi:> tag in the body stays as
            // written.
            if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") || Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
                DebugUtil.log("PlaceholderAPI is not installed, skipping", true);
                break;
            }

            String parsedValue = PlaceholderAPI.setPlaceholders(player, papiText);
            if (parsedValue != null) {
                text = text.replace(papiMatcher.group(0), parsedValue);
            } else {
                DebugUtil.log("Failed to parse PlaceholderAPI tag: " + papiText, true);
            }
        }

        // Handle <smallcaps:> tags
        Pattern smallCapsPattern = Pattern.compile("<smallcaps:((?:<[^>]+?>|[^<>])+?)>");
        Matcher smallCapsMatcher = smallCapsPattern.matcher(text);

        // Here the body is converted directly, without resolving placeholders inside it first.
        while (smallCapsMatcher.find()) {
            String smallCapsText = smallCapsMatcher.group(1);
            DebugUtil.log("Found smallcaps tag: " + smallCapsText, false);
            text = text.replace(smallCapsMatcher.group(0), SmallCaps(smallCapsText));
        }
        // The colour pass sits after the tag form and before the block form, and only when color
        // is true.
        if (color) {text = processColour(text);}

        Pattern smallCapsPattern2 = Pattern.compile("<smallcaps>");
        Matcher smallCapsMatcher2 = smallCapsPattern2.matcher(text);

        // The block handling is the same as in process: matching closing by counting, then the
        // content is processed and converted.
        while (smallCapsMatcher2.find()) {
            int startIndex = smallCapsMatcher2.end();
            String textAfter = text.substring(startIndex);
            int endIndex = -1;
            Pattern closePattern = Pattern.compile("</smallcaps>");
            Matcher closeMatcher = closePattern.matcher(textAfter);

            while (closeMatcher.find()) {
                String closeText = textAfter.substring(0, closeMatcher.start());
                Matcher openTagMatcher = smallCapsPattern2.matcher(closeText);
                Matcher closeTagMatcher = closePattern.matcher(closeText);

                int openCount = 0;
                while (openTagMatcher.find()) {
                    openCount++;
                }

                int closeCount = 0;
                while (closeTagMatcher.find()) {
                    closeCount++;
                }

                if (openCount == closeCount) {
                    endIndex = closeMatcher.start();
                    break;
                }
            }

            // An unclosed block runs to the end of the text.
            if (endIndex == -1) {
                endIndex = textAfter.length();
            }

            String smallCapsText = text.substring(startIndex, startIndex + endIndex);
            // The block content goes through the full process with sending on, so screen tags
            // inside it are sent from here too.
            smallCapsText = process(smallCapsText, player, true, true);
            String smallCaps = SmallCaps(smallCapsText);

            String beforeSmallCaps = text.substring(0, smallCapsMatcher2.start());
            if (startIndex + endIndex + "</smallcaps>".length() <= text.length()) {
                String afterSmallCaps = text.substring(startIndex + endIndex + "</smallcaps>".length());
                text = beforeSmallCaps + smallCaps + afterSmallCaps;
            } else {
                text = beforeSmallCaps + smallCaps;
            }

            smallCapsMatcher2 = smallCapsPattern2.matcher(text);
            DebugUtil.log("Text after replacement: " + text, false);
        }

        // Remove escape characters
        text = text.replace("\\", "");
        return text;
    }
}

// Stand-in for the server API's Player (no Minecraft server can be had here): the online player,
// an operator unless a permission is set, who keeps what it receives (chat, action bar, title,
// boss bars), each as a line with its colours and styles in MiniMessage form.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender, OfflinePlayer {
    public final Map<String, Boolean> permissions = new HashMap<>();
    public final List<String> received = new ArrayList<>();
    private final String name;
    private final Spigot spigot = new Spigot();

    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        spigot.sendMessage(TextComponent.fromLegacyText(message));
    }

    @Override
    public boolean hasPermission(String name) {
        // A permission never set gives true here even if plugin.yml declares its default false;
        // the server decides an unset permission by its declared default and the player's op
        // status.
        return permissions.getOrDefault(name, true);
    }

    @Override
    public Player getPlayer() {
        return this;
    }

    public Spigot spigot() {
        return spigot;
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("title: " + render(title) + " | subtitle: " + render(subtitle) + " | ticks: " + fadeIn + " " + stay + " " + fadeOut);
    }

    public void receive(String line) {
        received.add(line);
        if (Bukkit.getServer().out != null) Bukkit.getServer().out.println(name + " <- " + line);
    }

    public static String render(String legacyText) {
        return render(LegacyComponentSerializer.legacySection().deserialize(legacyText));
    }

    public static String render(Component component) {
        return MiniMessage.miniMessage().serialize(component);
    }

    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.SYSTEM, components);
        }

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            Bukkit.getServer().sendChat(Player.this, type == ChatMessageType.ACTION_BAR, components);
        }
    }
}

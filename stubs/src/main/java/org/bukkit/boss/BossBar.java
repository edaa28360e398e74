// Stand-in for the server API's BossBar (no Minecraft server can be had here): its players
// receive it, each change of its progress and its removal.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private final String title;
    private final BarColor color;
    private final BarStyle style;
    private final List<Player> players = new ArrayList<>();
    private double progress = 1;
    private boolean visible = true;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
        players.forEach(player -> player.receive("bossbar progress: " + progress));
    }

    public void setVisible(boolean visible) {
        // Players already shown the bar get nothing here, unlike the server, which hides or shows
        // the bar for them at once.
        this.visible = visible;
    }

    public void addPlayer(Player player) {
        players.add(player);
        player.receive("bossbar: " + Player.render(title) + " | " + color + " " + style + " " + progress + (visible ? "" : " hidden"));
    }

    public void removeAll() {
        players.forEach(player -> player.receive("bossbar removed: " + Player.render(title)));
        players.clear();
    }
}

// Stand-in for the server API's BukkitRunnable (no Minecraft server can be had here): a task on
// the stand-in server's ticks.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTaskTimer(Plugin plugin, long delay, long period) {
        Bukkit.getServer().runTaskTimer(this, delay, period);
    }

    public void cancel() {
        Bukkit.getServer().cancel(this);
    }
}

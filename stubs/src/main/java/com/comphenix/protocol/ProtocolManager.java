// Stand-in for ProtocolLib's ProtocolManager (its real classes need a running server): passes
// each packet sent to a player through the listeners registered for its type.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ProtocolManager {
    private final List<PacketAdapter> listeners = new ArrayList<>();

    public void addPacketListener(PacketAdapter listener) {
        listeners.add(listener);
    }

    public void removePacketListeners(Plugin plugin) {
        listeners.removeIf(listener -> listener.getPlugin() == plugin);
    }

    /** Runs the listeners on a packet sent to the player; false when one cancelled it. */
    public boolean sendServerPacket(Player player, PacketContainer packet) {
        PacketEvent event = new PacketEvent(packet, player);
        for (PacketAdapter listener : new ArrayList<>(listeners)) {
            if (listener.getTypes().contains(packet.getType())) listener.onPacketSending(event);
        }
        return !event.isCancelled();
    }
}

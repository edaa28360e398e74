// Stand-in for ProtocolLib's PacketContainer (its real classes need a running server): a packet
// object whose fields are read and written by type.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

public class PacketContainer {
    private final PacketType type;
    private final Object handle;

    public PacketContainer(PacketType type, Object handle) {
        this.type = type;
        this.handle = handle;
    }

    public PacketType getType() {
        return type;
    }

    public StructureModifier<Object> getModifier() {
        return new StructureModifier<>(handle);
    }

    public StructureModifier<String> getStrings() {
        return getModifier().withType(String.class);
    }

    public StructureModifier<WrappedChatComponent> getChatComponents() {
        return getModifier().withType(WrappedChatComponent.class);
    }
}

// Stand-in for ProtocolLib's PacketType (its real classes need a running server): the four types
// that the plugin listens to.
package com.comphenix.protocol;

public final class PacketType {
    private final String name;

    private PacketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Play {
        public static class Server {
            public static final PacketType CHAT = new PacketType("CHAT");
            public static final PacketType SYSTEM_CHAT = new PacketType("SYSTEM_CHAT");
            public static final PacketType KICK_DISCONNECT = new PacketType("KICK_DISCONNECT");
        }
    }

    public static class Login {
        public static class Server {
            public static final PacketType DISCONNECT = new PacketType("DISCONNECT");
        }
    }
}

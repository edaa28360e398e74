// Stand-in for ProtocolLib's ProtocolLibrary (its real classes need a running server).
package com.comphenix.protocol;

public final class ProtocolLibrary {
    private static final ProtocolManager protocolManager = new ProtocolManager();

    public static ProtocolManager getProtocolManager() {
        return protocolManager;
    }
}

// Stand-in for ProtocolLib's ListenerPriority (its real classes need a running server).
package com.comphenix.protocol.events;

public enum ListenerPriority {
    HIGHEST
}

// Stand-in for ProtocolLib's AdventureComponentConverter (its real classes need a running server).
package com.comphenix.protocol.wrappers;

import net.kyori.adventure.text.Component;

public class AdventureComponentConverter {
    public static Class<?> getComponentClass() {
        return Component.class;
    }
}

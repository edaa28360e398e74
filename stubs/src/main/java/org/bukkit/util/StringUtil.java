// Stand-in for the server API's StringUtil (no Minecraft server can be had here).
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {
    /** Adds to collection each of the originals that starts with token, ignoring case. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals, T collection) {
        for (String original : originals) {
            if (original.regionMatches(true, 0, token, 0, token.length())) collection.add(original);
        }
        return collection;
    }
}

/*
 * Immutable pair of a chat text and the kind of packet field it came from, so it can be written
 * back to the same kind.
 */
package dev.calvotro.itsourconfig.utils;

public class Message {

    public enum MessageType {
        WRAPPED,
        JSON,
        ADVENTURE,
        BUNGEE
    }

    public final MessageType type;
    public final String message;

    public Message(MessageType type, String message) {
        this.type = type;
        this.message = message;
    }

}

/*
 * An immutable status entry. SystemStatusManager keeps at most one per source, and a new message
 * from the same source replaces the old one.
 */
package com.norbera.common;

public class SystemStatusMessage {
    public final String source;
    public final String message;
    public final int priority;
    public final String color;
    public final String icon;
    public final String link;

    public SystemStatusMessage(String source, String message, int priority, String color, String icon, String link) {
        this.source = source;
        this.message = message;
        this.priority = priority;
        this.color = color;
        this.icon = icon;
        this.link = link;
    }
}

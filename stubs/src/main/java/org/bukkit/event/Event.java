// Part of the stand-in for the Minecraft server: the base of every event.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}

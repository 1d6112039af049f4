// Part of the stand-in for the Minecraft server: registers listeners and calls their @EventHandler methods
// in priority order, skipping cancelled events for handlers that ignore them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Out;

public class PluginManager {
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private static final class Handler {
        final JavaPlugin plugin;
        final Listener listener;
        final Method method;
        final EventHandler info;

        Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler info) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.info = info;
        }
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        List<Handler> added = new ArrayList<>();
        // Superclasses' declared methods, private ones included, are scanned here; Bukkit takes
        // the listener class's declared methods plus inherited public ones.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                if (info == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    continue;
                }
                m.setAccessible(true);
                added.add(new Handler(plugin, listener, m, info));
            }
        }
        List<Handler> all = new ArrayList<>(handlers);
        all.addAll(added);
        all.sort(Comparator.comparingInt(h -> h.info.priority().ordinal()));
        handlers.clear();
        handlers.addAll(all);
    }

    /**
     * No thread check is made here; Bukkit rejects a synchronous event fired off the main thread
     * and an asynchronous one fired on it.
     */
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (h.info.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                Out.error("Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                Out.error("Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e);
            }
        }
    }

    /** Stand-in: forgets a disabled plug-in's listeners. */
    public void unregisterAll(JavaPlugin plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }
}

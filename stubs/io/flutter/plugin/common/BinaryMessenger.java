// Stand-in for the Flutter engine's Java embedding: only the members this plug-in and its example
// call. No codecs and no threads: the engine's side takes a channel's handler and calls it
// directly, as the engine delivers a message on the main thread.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * This stub is a class; Flutter's BinaryMessenger is an interface.
 */
public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    /**
     * Keeps one handler per channel name; null removes it.
     */
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * The engine's side: a MethodChannel.MethodCallHandler or an EventChannel.StreamHandler.
     */
    public Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }
}

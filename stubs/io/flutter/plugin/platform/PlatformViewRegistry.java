// Stand-in for the Flutter engine's Java embedding: only the members this plug-in and its example
// call.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public void registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        // Overwrites an earlier factory of this type; Flutter's registry keeps the first and
        // returns false.
        factories.put(viewTypeId, factory);
    }

    /**
     * The engine's side: the factory that makes views of this type, or null.
     */
    public PlatformViewFactory getViewFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}

// Stand-in for the Flutter engine's Java embedding: only the members this plug-in and its example
// call.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /**
     * Nothing is encoded here, so the creation arguments reach create as they were sent.
     */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}

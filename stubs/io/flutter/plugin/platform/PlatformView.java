// Stand-in for the Flutter engine's Java embedding: only the members this plug-in and its example
// call.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}

/*
 * Receives one untyped Map per player event, with no key structure enforced.
 */
package player;

import java.util.Map;

public interface EventCallback {
    void onEvent(Map event);
}

package player;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the players of one engine attachment, keyed by playerId, and the views showing them.
 */
public final class PlayerManager {
    public final Context context;
    public final Map<Long, PlayerInstance> players = new HashMap<>();
    public final Map<Long, String> boxFits = new HashMap<>();
    public final Map<Long, PlayerViewFactory.PlayerPlatformView> views = new HashMap<>();
    public EventCallback eventCallback;

    public PlayerManager(Context context) {
        this.context = context;
    }

    public void setEventCallback(EventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    /**
     * The player of that id, created on first use.
     */
    public PlayerInstance obtainPlayer(long playerId) {
        // Any id not seen before creates a new ExoPlayer, so any call can create one.
        return players.computeIfAbsent(playerId, id -> new PlayerInstance(this, id));
    }

    /**
     * Remembers the fit for the id and applies it at once to a view that shows that player.
     */
    public void setBoxFit(long playerId, String fit) {
        // The fit is kept even when no view exists yet, so a view made later starts with it.
        boxFits.put(playerId, fit);
        PlayerViewFactory.PlayerPlatformView view = views.get(playerId);
        if (view != null) {
            view.setBoxFit(fit);
        }
    }

    /**
     * A later call with the same id gets a fresh player.
     */
    public void dispose(long playerId) {
        // Removing the player before releasing it means a later obtainPlayer with this id builds a
        // new one.
        PlayerInstance player = players.remove(playerId);
        if (player != null) {
            player.release();
        }
    }

    public void release() {
        for (PlayerInstance player : players.values()) {
            player.release();
        }
        players.clear();
    }

    public void sendEvent(Map event) {
        // The callback is read once into a local, so it cannot become null between the check and
        // the call.
        EventCallback callback = eventCallback;
        if (callback != null) {
            callback.onEvent(event);
        }
    }
}

/*
 * Creates the player views: create reads playerId from the creation arguments and gets that player
 * from the manager, creating it on first use. It then records the view in the manager's views map
 * so a later setBoxFit reaches it. Each view puts a TextureView inside an AspectRatioFrameLayout
 * and starts with the fit remembered for the id, or "contain". It follows video-size changes to
 * keep the frame's ratio, and on dispose unhooks itself from the player and the map.
 */
package player;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.ui.AspectRatioFrameLayout;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Makes the flutter_player_av/player_view views: a player's video shown with its box fit.
 */
public final class PlayerViewFactory extends PlatformViewFactory {
    public final PlayerManager manager;

    public PlayerViewFactory(PlayerManager manager) {
        super(StandardMessageCodec.INSTANCE);
        this.manager = manager;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        Map creationArgs = FlutterPlayerPlugin.asMap(args);
        Long playerId = FlutterPlayerPlugin.asLong(creationArgs.get("playerId"));
        // A view cannot be made without a player id to bind to.
        if (playerId == null) {
            throw new IllegalArgumentException("playerId is required.");
        }
        PlayerPlatformView view = new PlayerPlatformView(context, playerId, manager.obtainPlayer(playerId));
        // A second view for the same id replaces the first in the map; the first stays attached to
        // the player until its own dispose.
        manager.views.put(playerId, view);
        return view;
    }

    /**
     * Maps a Flutter BoxFit name to a resize mode; an unknown name fits the whole video.
     */
    public static int resizeMode(String fit) {
        switch (fit) {
            case "cover":
                return AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
            case "fill":
                return AspectRatioFrameLayout.RESIZE_MODE_FILL;
            case "fitWidth":
                return AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;
            case "fitHeight":
                return AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT;
            default:
                // "contain", "none", "scaleDown" and any other name all fall to RESIZE_MODE_FIT.
                return AspectRatioFrameLayout.RESIZE_MODE_FIT;
        }
    }

    /**
     * A TextureView that the player renders into, inside a frame that keeps the video's aspect
     * ratio.
     */
    public final class PlayerPlatformView implements PlatformView, Player.Listener {
        public final long playerId;
        public final PlayerInstance player;
        public final AspectRatioFrameLayout frame;
        public final TextureView textureView;

        public PlayerPlatformView(Context context, long playerId, PlayerInstance player) {
            this.playerId = playerId;
            this.player = player;
            frame = new AspectRatioFrameLayout(context);
            textureView = new TextureView(context);
            frame.addView(textureView);
            // Reads the fit remembered for the id, so a setBoxFit sent before the view existed
            // still applies.
            setBoxFit(manager.boxFits.getOrDefault(playerId, "contain"));
            // Applies the current size at once, since the listener hears only later changes.
            onVideoSizeChanged(player.player.getVideoSize());
            player.player.setVideoTextureView(textureView);
            player.player.addListener(this);
        }

        public void setBoxFit(String fit) {
            frame.setResizeMode(resizeMode(fit));
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // A 0 by 0 size, as before the first frame, keeps the previous ratio instead of
            // dividing by zero.
            if (videoSize.width > 0 && videoSize.height > 0) {
                // The display ratio counts non-square pixels: 1440 wide with a pixel ratio of 4/3
                // over 1080 high gives 1920/1080, about 1.78.
                frame.setAspectRatio(videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height);
            }
        }

        @Override
        public View getView() {
            return frame;
        }

        @Override
        public void dispose() {
            player.player.clearVideoTextureView(textureView);
            player.player.removeListener(this);
            // The two-argument remove drops the entry only while it still maps to this view, so a
            // newer view for the id stays registered.
            manager.views.remove(playerId, this);
        }
    }
}

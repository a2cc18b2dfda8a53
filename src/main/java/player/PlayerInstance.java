/*
 * Wraps one ExoPlayer for one player id. open turns a file path or URL into a media source read
 * through HlsDataSourceFactory, with the caller's headers on HTTP requests; the control methods
 * pass straight to ExoPlayer. As its own listener it turns state, playing, video-size and error
 * changes into maps tagged with playerId and an event name. It hands each map to the manager's
 * sendEvent.
 */
package player;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One ExoPlayer on the manager's context; its events go to the manager's callback.
 */
public final class PlayerInstance implements Player.Listener {
    public final PlayerManager manager;
    public final long playerId;
    public final ExoPlayer player;

    public PlayerInstance(PlayerManager manager, long playerId) {
        this.manager = manager;
        this.playerId = playerId;
        // Built on the manager's context and registered as its own listener at once, so no state
        // change is missed.
        this.player = new ExoPlayer.Builder(manager.context).build();
        player.addListener(this);
    }

    /**
     * The file is played when filePath is given, else the url; HLS playlists pass the repair.
     */
    @SuppressWarnings("unchecked")
    public void open(String url, String filePath, Map headers, long startMs, boolean play) {
        Uri uri;
        // filePath wins when both are given.
        if (filePath != null) {
            uri = Uri.fromFile(new File(filePath));
        } else if (url != null) {
            uri = Uri.parse(url);
        } else {
            // With neither source nothing is prepared; the plugin tests expect this message in the
            // reply.
            throw new IllegalArgumentException("url or filePath is required.");
        }
        // The headers become default properties of every HTTP request, so they go to the playlist
        // and to each segment alike.
        DefaultHttpDataSource.Factory httpFactory =
                new DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers);
        // DefaultDataSource picks file or HTTP reading by URI scheme; wrapping it puts
        // HlsDataSourceFactory in the path of every read.
        HlsDataSourceFactory dataSourceFactory =
                new HlsDataSourceFactory(new DefaultDataSource.Factory(manager.context, httpFactory));
        // The URL text decides HLS, so a URL such as .../getm3u8?id=7 plays as HLS too.
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
        if (HlsPlaylistDataSource.isHlsUri(uri)) {
            // The explicit MIME type makes DefaultMediaSourceFactory build an HLS source even when
            // the path has no .m3u8 extension.
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        // startMs is the position at which playback begins.
        player.setMediaSource(
                new DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(item.build()), startMs);
        player.prepare();
        player.setPlayWhenReady(play);
    }

    /**
     * Prepares again first when the player is idle, as after stop.
     */
    public void play() {
        // stop leaves the player in STATE_IDLE, where play alone would load nothing.
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare();
        }
        player.play();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void seek(long positionMs) {
        player.seekTo(positionMs);
    }

    public void setRate(double rate) {
        // The double is narrowed to float, so 1.5 arrives as 1.5f exactly.
        player.setPlaybackSpeed((float) rate);
    }

    public Map getVideoSize() {
        // Before any video is known the size is 0 by 0, and that is what the map reports.
        VideoSize size = player.getVideoSize();
        Map<String, Object> result = new HashMap<>();
        result.put("width", size.width);
        result.put("height", size.height);
        return result;
    }

    public void release() {
        player.release();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Map<String, Object> event = event("state");
        event.put("state", stateName(playbackState));
        event.put("positionMs", player.getCurrentPosition());
        long durationMs = player.getDuration();
        // An unknown duration (C.TIME_UNSET) is sent as -1, so a listener always gets a plain
        // long.
        event.put("durationMs", durationMs == C.TIME_UNSET ? -1L : durationMs);
        manager.sendEvent(event);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Map<String, Object> event = event("isPlaying");
        event.put("isPlaying", isPlaying);
        manager.sendEvent(event);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Map<String, Object> event = event("videoSize");
        event.put("width", videoSize.width);
        event.put("height", videoSize.height);
        manager.sendEvent(event);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Map<String, Object> event = event("error");
        event.put("code", error.getErrorCodeName());
        event.put("message", error.getMessage());
        manager.sendEvent(event);
    }

    private Map<String, Object> event(String name) {
        Map<String, Object> event = new HashMap<>();
        // The id lets one shared event stream serve several players.
        event.put("playerId", playerId);
        event.put("event", name);
        return event;
    }

    private static String stateName(int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                return "buffering";
            case Player.STATE_READY:
                return "ready";
            case Player.STATE_ENDED:
                return "ended";
            default:
                // STATE_IDLE and any value not listed both map to "idle".
                return "idle";
        }
    }
}

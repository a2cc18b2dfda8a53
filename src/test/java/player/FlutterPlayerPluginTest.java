/*
 * Tests the plugin only through what it registers on the binding: the method handler and event
 * stream, read from the messenger by channel name, and the view factory, read from the registry.
 * Each test gets a new plugin, attached in attach with every event collected into a list, and
 * detached in detach. Calls go through send or call. waitUntil advances the main looper while
 * ExoPlayer's thread works, so the asynchronous events can be awaited with sent. The clip.ts
 * resource is the media for the local-file, HLS and view tests.
 */
package player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterPlayerPluginTest {
    /**
     * These names have to match the channel and view-type names the plugin registers, or the
     * lookups return nothing.
     */
    private static final String METHODS = "flutter_player_av/methods";
    private static final String EVENTS = "flutter_player_av/events";
    private static final String VIEW = "flutter_player_av/player_view";

    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private final FlutterPluginBinding binding =
            new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger, registry);
    private final FlutterPlayerPlugin plugin = new FlutterPlayerPlugin();
    /**
     * Filled by the event sink set up in attach; tests that wait twice clear it in between.
     */
    private final List<Map> events = new ArrayList<>();
    private MethodChannel.MethodCallHandler methods;
    private String clip;

    /** One call's answer as the engine receives it. */
    private static final class Reply implements MethodChannel.Result {
        /**
         * Only success sets value, and only error sets code and message, so both stay null on
         * success.
         */
        Object value;
        String code;
        String message;
        boolean notImplemented;

        public void success(Object result) {
            value = result;
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
        }

        public void notImplemented() {
            notImplemented = true;
        }
    }

    @Before
    public void attach() throws Exception {
        // The resource is turned into a plain file path because open takes filePath.
        clip = new File(getClass().getResource("/clip.ts").toURI()).getPath();
        plugin.onAttachedToEngine(binding);
        methods = (MethodChannel.MethodCallHandler) messenger.getMessageHandler(METHODS);
        ((EventChannel.StreamHandler) messenger.getMessageHandler(EVENTS)).onListen(null, e -> events.add((Map) e));
    }

    @After
    public void detach() {
        plugin.onDetachedFromEngine(binding);
    }

    /** Sends a call as the engine does, with the arguments given as key, value pairs. */
    private Reply send(String method, Object... keyValues) {
        Map<Object, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put(keyValues[i], keyValues[i + 1]);
        }
        Reply reply = new Reply();
        // The tests read the reply as soon as this returns, so they rely on the handler answering
        // before onMethodCall returns.
        methods.onMethodCall(new MethodCall(method, args), reply);
        return reply;
    }

    /** A call that has to succeed. */
    private Reply call(String method, Object... keyValues) {
        Reply reply = send(method, keyValues);
        // The error code is the assertion's message and the error message must be null, so a
        // failed call reports its code.
        assertNull(reply.message, reply.code);
        return reply;
    }

    /** Moves Robolectric's clock while the player's own thread works. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds, or 30 s of Robolectric time and at least 15 s of real sleep, before
        // the final assertion fails.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean sent(String event, String key, Object value) {
        // value.equals needs the boxed type to match: an Integer 64 matches an int width, and a
        // long duration only matches a Long.
        return events.stream().anyMatch(e -> event.equals(e.get("event")) && value.equals(e.get(key)));
    }

    private Player openClip(boolean play) throws InterruptedException {
        call("open", "playerId", 1, "filePath", clip, "play", play);
        // The player has reported ready once the state event with "ready" arrives; events from
        // before are not cleared, so each test opens only once.
        waitUntil(() -> sent("state", "state", "ready"));
        // open already made player 1, so obtainPlayer returns that same instance.
        return plugin.playerManager.obtainPlayer(1).player;
    }

    @Test
    public void attachRegistersAndDetachReleases() throws InterruptedException {
        // The plugin object itself serves as the event stream's handler.
        assertTrue(messenger.getMessageHandler(EVENTS) instanceof FlutterPlayerPlugin);
        assertTrue(registry.getViewFactory(VIEW) instanceof PlayerViewFactory);
        Player player = openClip(false);
        plugin.onDetachedFromEngine(binding);
        assertNull(messenger.getMessageHandler(METHODS));
        assertNull(messenger.getMessageHandler(EVENTS));
        // Detaching released the player, which leaves it idle.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        Reply late = new Reply();
        // The handler kept from before detaching still answers, with NOT_ATTACHED.
        methods.onMethodCall(new MethodCall("play", Map.of("playerId", 1)), late);
        assertEquals("NOT_ATTACHED", late.code);
    }

    @Test
    public void opensAndPlaysARepairedHlsPlaylistWithTheHeaders() throws Exception {
        byte[] segment = Files.readAllBytes(new File(clip).toPath());
        // The key-only segment would need a key that the server lacks: only the repair lets it play.
        String playlist = "#EXTM3U\n#EXT-X-VERSION:4\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:0.1,\n#EXT-X-BYTERANGE:16@0\nclip.ts\n"
                + "#EXT-X-KEY:METHOD=NONE\n#EXTINF:1.0,\n#EXT-X-BYTERANGE:" + segment.length + "@0\nclip.ts\n"
                + "#EXT-X-ENDLIST\n";
        List<String> tokens = new ArrayList<>();
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Logs each request path with its X-Token header, so the test can check the header
            // reached both the playlist and the segment.
            tokens.add(path + "=" + exchange.getRequestHeaders().getFirst("X-Token"));
            // Any path ending in getm3u8 gets the playlist; every other path gets the clip bytes,
            // and key.bin comes with a 404 status.
            byte[] body = path.endsWith("getm3u8") ? playlist.getBytes(StandardCharsets.UTF_8) : segment;
            exchange.sendResponseHeaders(path.endsWith("key.bin") ? 404 : 200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        try {
            call("create", "playerId", 1);
            // The path has no .m3u8 extension, so HLS has to be recognised from the URL text.
            call("open", "playerId", 1, "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/getm3u8?id=7",
                    "headers", Map.of("X-Token", "abc"));
            // Waits for "ended", so the whole playlist has played; the server is stopped even if
            // the wait fails.
            waitUntil(() -> sent("state", "state", "ended"));
        } finally {
            server.stop(0);
        }
        assertTrue(sent("state", "state", "ready"));
        assertTrue(sent("isPlaying", "isPlaying", true));
        // This matches any event named "error", so the check fails on any error event.
        assertFalse(sent("error", "event", "error"));
        assertTrue(tokens.contains("/getm3u8=abc"));
        assertTrue(tokens.contains("/clip.ts=abc"));
    }

    @Test
    public void opensALocalFile() throws InterruptedException {
        Player player = openClip(false);
        // The state event carries the same duration the player reports, and a positive one shows
        // it was known and not sent as -1.
        assertTrue(sent("state", "durationMs", player.getDuration()));
        assertTrue(player.getDuration() > 0);
    }

    @Test
    public void pausesPlaysAndStops() throws InterruptedException {
        Player player = openClip(true);
        call("pause", "playerId", 1);
        assertFalse(player.getPlayWhenReady());
        call("stop", "playerId", 1);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        // Clearing drops the isPlaying event from the first play, so the wait below needs a new
        // one after stop.
        events.clear();
        call("play", "playerId", 1);
        waitUntil(() -> sent("isPlaying", "isPlaying", true));
    }

    @Test
    public void seeksAndSetsTheRate() throws InterruptedException {
        Player player = openClip(false);
        call("seek", "playerId", 1, "positionMs", 500);
        // The seek shows at once in the player's position, before any looper time passes.
        assertEquals(500, player.getCurrentPosition());
        call("setRate", "playerId", 1, "rate", 1.5);
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
    }

    @Test
    public void disposeReleasesAndALaterCallGetsAFreshPlayer() throws InterruptedException {
        Player player = openClip(false);
        call("dispose", "playerId", 1);
        // Disposing released the player; the next create for id 1 must build a different instance.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        call("create", "playerId", 1);
        assertNotSame(player, plugin.playerManager.obtainPlayer(1).player);
    }

    @Test
    public void cancelStopsTheEvents() throws InterruptedException {
        ((EventChannel.StreamHandler) messenger.getMessageHandler(EVENTS)).onCancel(null);
        call("open", "playerId", 1, "filePath", clip);
        Player player = plugin.playerManager.obtainPlayer(1).player;
        waitUntil(() -> player.getPlaybackState() == Player.STATE_ENDED);
        assertTrue(events.isEmpty());
    }

    @Test
    public void answersItsOwnErrors() {
        // Each row holds the method, the expected code, the expected message, and then the key,
        // value pairs to send from index 3 on; a rate of 0, -1.0 or NaN is rejected alike.
        Object[][] calls = {
                {"play", "INVALID_PLAYER_ID", "playerId is required."},
                {"seek", "INVALID_POSITION", "positionMs is required.", "playerId", 1},
                {"setRate", "INVALID_RATE", "rate must be greater than zero.", "playerId", 1, "rate", 0},
                {"setRate", "INVALID_RATE", "rate must be greater than zero.", "playerId", 1, "rate", -1.0},
                {"setRate", "INVALID_RATE", "rate must be greater than zero.", "playerId", 1, "rate", Double.NaN},
                {"open", "MEDIA3_ERROR", "url or filePath is required.", "playerId", 1}};
        for (Object[] c : calls) {
            Reply reply = send((String) c[0], Arrays.copyOfRange(c, 3, c.length));
            assertEquals(c[1], reply.code);
            assertEquals(c[2], reply.message);
        }
        // An unknown method is answered with notImplemented, not an error, so call's check passes.
        assertTrue(call("rewind", "playerId", 1).notImplemented);
    }

    @Test
    public void setBoxFitReachesTheViewBeforeAndAfterItIsMade() {
        // Player 1 has no view yet; the view made next picks up "cover" from the manager.
        call("setBoxFit", "playerId", 1, "fit", "cover");
        AspectRatioFrameLayout before = (AspectRatioFrameLayout) registry.getViewFactory(VIEW)
                .create(RuntimeEnvironment.getApplication(), 0, Map.of("playerId", 1)).getView();
        AspectRatioFrameLayout after = (AspectRatioFrameLayout) registry.getViewFactory(VIEW)
                .create(RuntimeEnvironment.getApplication(), 1, Map.of("playerId", 2)).getView();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, before.getResizeMode());
        // Player 2 had no fit set, so its view starts at the contain default.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, after.getResizeMode());
        call("setBoxFit", "playerId", 2, "fit", "cover");
        // The manager's views map carries the later setBoxFit to the view that already exists.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, after.getResizeMode());
    }

    @Test
    public void getVideoSizeAnswersTheDecodedSize() throws InterruptedException {
        // The pass-through decoder lets the video track be decoded here so a video size gets
        // reported.
        PluginExample.registerPassThroughDecoder();
        AspectRatioFrameLayout frame = (AspectRatioFrameLayout) registry.getViewFactory(VIEW)
                .create(RuntimeEnvironment.getApplication(), 0, Map.of("playerId", 1)).getView();
        TextureView texture = (TextureView) frame.getChildAt(0);
        // The view's surface becomes available, giving the player an output to render into.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
        call("open", "playerId", 1, "filePath", clip);
        waitUntil(() -> sent("videoSize", "width", 64));
        // getVideoSize answers Integer width and height, matching the sizes from the videoSize
        // event.
        assertEquals(Map.of("width", 64, "height", 48), call("getVideoSize", "playerId", 1).value);
    }
}

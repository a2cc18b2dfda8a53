/*
 * Runs the plugin end to end under Robolectric, playing the part of the Flutter engine for the
 * media named by the media system property. It attaches the plugin to a binding, reads its method
 * handler and event stream back from the messenger by channel name, and prints every event. It
 * then registers a pass-through H.264 decoder, builds a player view and makes its surface
 * available. Last, it sends a fixed run of calls for player 1, printing each answer. After open,
 * the main looper is advanced in small steps so the player's work can finish.
 */
package player;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.TextureView;
import android.view.ViewGroup;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Does the Flutter engine's part on Robolectric, the Android host:
 * mvn -q test -Dtest=PluginExample -Dmedia=URL_OR_FILE_PATH
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    /**
     * The handler the plugin registered on the methods channel; run sets it before the first send,
     * which depends on it.
     */
    private MethodChannel.MethodCallHandler methods;

    /** The H.264 decoder a device would have: it passes each buffer through. */
    public static void registerPassThroughDecoder() {
        // Advertises a video/avc decoder for 1920x1080 with flexible YUV420 output and no profile
        // levels, so Media3 can choose it for H.264 tracks.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc").setIsEncoder(false)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setIsEncoder(false)
                        .setProfileLevels(new CodecProfileLevel[0])
                        .setColorFormats(new int[] {COLOR_FormatYUV420Flexible}).build())
                .build());
        // Input and output buffers of 200000 bytes each; the callback copies each input buffer
        // into the output unchanged, so no real decoding happens.
        ShadowMediaCodec.addDecoder("fake.avc",
                new ShadowMediaCodec.CodecConfig(200_000, 200_000, (in, out) -> out.put(in)));
        // Media3 keeps the codecs that it found before; it has to see the new one.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @Test
    public void run() throws InterruptedException {
        // Without the property the test prints how to run it and returns, passing without playing
        // anything.
        String media = System.getProperty("media");
        if (media == null || media.isEmpty()) {
            System.out.println("PluginExample needs -Dmedia=<http(s) URL or file path>.");
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        BinaryMessenger messenger = new BinaryMessenger();
        PlatformViewRegistry registry = new PlatformViewRegistry();
        FlutterPluginBinding binding = new FlutterPluginBinding(context, messenger, registry);
        FlutterPlayerPlugin plugin = new FlutterPlayerPlugin();
        plugin.onAttachedToEngine(binding);
        // The handlers exist only after onAttachedToEngine, so attaching has to come first;
        // onListen gets null arguments and a sink that prints each event.
        methods = (MethodChannel.MethodCallHandler) messenger.getMessageHandler("flutter_player_av/methods");
        ((EventChannel.StreamHandler) messenger.getMessageHandler("flutter_player_av/events"))
                .onListen(null, event -> System.out.println("event " + event));

        // Registered before the view and open, so the decoder is already listed when Media3 picks
        // a codec.
        registerPassThroughDecoder();
        // Player id 1 matches the id that send puts in every call, so this view shows the player
        // those calls control.
        ViewGroup view = (ViewGroup) registry.getViewFactory("flutter_player_av/player_view")
                .create(context, 0, Map.of("playerId", 1)).getView();
        // The compositor's part: the view's surface becomes available.
        ((TextureView) view.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);

        send("create");
        send("open", media.matches("(?i)https?://.*") ? "url" : "filePath", media, "play", true);
        // 300 rounds, each moving Robolectric's clock by 10 ms and sleeping 5 ms of real time,
        // give about 3 s of looper time; the sleep lets ExoPlayer's own thread run between rounds.
        for (int i = 0; i < 300; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // Each later call is printed whatever its answer, so an error shows up in the output and
        // does not fail the run.
        send("getVideoSize");
        send("setBoxFit", "fit", "cover");
        send("seek", "positionMs", 1000);
        send("setRate", "rate", 1.5);
        send("pause");
        send("play");
        send("stop");
        send("dispose");
        plugin.onDetachedFromEngine(binding);
    }

    /** Sends a call for playerId 1 as the engine does and prints its answer. */
    private void send(String method, Object... keyValues) {
        Map<Object, Object> args = new HashMap<>();
        // Every call targets player 1; a "playerId" pair in keyValues would replace it.
        args.put("playerId", 1);
        // keyValues alternate key and value, so an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put(keyValues[i], keyValues[i + 1]);
        }
        methods.onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) {
                System.out.println(method + " -> " + result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(method + " -> " + errorCode + ": " + errorMessage);
            }

            public void notImplemented() {
                System.out.println(method + " -> not implemented");
            }
        });
    }
}

/*
 * Bridges Dart and native playback: attaching builds one PlayerManager and shares it with a method
 * channel, an event channel and a platform view factory. Each method call is routed by its
 * playerId to the manager, with arguments loosely coerced by the static helpers and each outcome
 * answered through the Result. Manager events travel through sendEvent to whatever sink Dart is
 * currently listening with, and are dropped rather than buffered while none exists. Detaching
 * unregisters both handlers, releases the manager and nulls it, so later calls answer
 * NOT_ATTACHED.
 */
package player;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Flutter plugin entrypoint for Android.
 */
public final class FlutterPlayerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    public PlayerManager playerManager;
    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    /**
     * Set by onListen and cleared by onCancel or detach; sendEvent drops events while it is null.
     */
    public EventChannel.EventSink eventSink;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        playerManager = new PlayerManager(binding.getApplicationContext());
        // Routes manager events to sendEvent, so they reach Dart only while a listener is
        // attached.
        playerManager.setEventCallback(this::sendEvent);

        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "flutter_player_av/methods");
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(binding.getBinaryMessenger(), "flutter_player_av/events");
        eventChannel.setStreamHandler(this);

        // The view factory receives the same manager instance that method calls use.
        binding.getPlatformViewRegistry().registerViewFactory(
                "flutter_player_av/player_view",
                new PlayerViewFactory(playerManager)
        );
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Each null check lets detach proceed even if attach did not get far enough to set that
        // field.
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
        }
        if (playerManager != null) {
            playerManager.release();
        }
        eventSink = null;
        // Clearing the manager makes any later call answer NOT_ATTACHED instead of reaching a
        // released manager.
        playerManager = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (playerManager == null) {
            result.error("NOT_ATTACHED", "Player plugin is not attached to a Flutter engine.", null);
            return;
        }

        // Non-map arguments become an empty map, so every key reads as null and the playerId check
        // below fails.
        Map args = asMap(call.arguments);
        // Numbers and numeric strings both work, e.g. Integer 3 and "3" give 3L; every command,
        // including create, requires it.
        Long playerId = asLong(args.get("playerId"));
        if (playerId == null) {
            result.error("INVALID_PLAYER_ID", "playerId is required.", null);
            return;
        }

        try {
            switch (call.method) {
                case "create":
                    playerManager.obtainPlayer(playerId);
                    result.success(null);
                    break;
                case "open":
                    String url = asString(args.get("url"));
                    String filePath = asString(args.get("filePath"));
                    // Headers are turned into string pairs, dropping entries whose key or value is
                    // null.
                    Map headers = asStringMap(args.get("headers"));
                    // Missing or unparsable startMs becomes 0; play must be a real Boolean, so a
                    // missing value or the string "false" both mean play.
                    long startMs = longOrDefault(asLong(args.get("startMs")), 0L);
                    boolean play = booleanOrDefault(asBoolean(args.get("play")), true);
                    playerManager.obtainPlayer(playerId).open(url, filePath, headers, startMs, play);
                    result.success(null);
                    break;
                case "play":
                    playerManager.obtainPlayer(playerId).play();
                    result.success(null);
                    break;
                case "pause":
                    playerManager.obtainPlayer(playerId).pause();
                    result.success(null);
                    break;
                case "stop":
                    playerManager.obtainPlayer(playerId).stop();
                    result.success(null);
                    break;
                case "seek":
                    Long positionMs = asLong(args.get("positionMs"));
                    if (positionMs == null) {
                        result.error("INVALID_POSITION", "positionMs is required.", null);
                        return;
                    }
                    playerManager.obtainPlayer(playerId).seek(positionMs);
                    result.success(null);
                    break;
                case "setRate":
                    Double rate = asDouble(args.get("rate"));
                    // Rejects null, NaN, infinities, zero and negatives; e.g. "1.5" passes while
                    // "0" and "abc" fail.
                    if (rate == null || !Double.isFinite(rate) || rate <= 0D) {
                        result.error("INVALID_RATE", "rate must be greater than zero.", null);
                        return;
                    }
                    playerManager.obtainPlayer(playerId).setRate(rate);
                    result.success(null);
                    break;
                case "setBoxFit":
                    // Missing fit falls back to "contain"; the value is handed to the manager with
                    // the id, not to a player.
                    playerManager.setBoxFit(playerId, stringOrDefault(asString(args.get("fit")), "contain"));
                    result.success(null);
                    break;
                case "getVideoSize":
                    result.success(playerManager.obtainPlayer(playerId).getVideoSize());
                    break;
                case "dispose":
                    playerManager.dispose(playerId);
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (Throwable throwable) {
            result.error("MEDIA3_ERROR", throwable.getMessage(), null);
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    public final void sendEvent(Map event) {
        // Reading the field once means an onCancel between the check and the call cannot null the
        // sink being used.
        EventChannel.EventSink sink = eventSink;
        if (sink != null) {
            sink.success(event);
        }
    }

    @SuppressWarnings("unchecked")
    public static Map asMap(Object value) {
        if (value instanceof Map) {
            return (Map) value;
        }
        return new HashMap<>();
    }

    public static String asString(Object value) {
        // Any non-null value becomes its string form, so numbers turn into text rather than null.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * longValue truncates fractions, e.g. 2.9 gives 2; unparsable strings and other types give
     * null.
     */
    public static Long asLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Numbers and numeric strings become doubles; anything else, booleans included, gives null.
     */
    public static Double asDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only real Boolean objects count; the string "true" gives null.
     */
    public static Boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return null;
    }

    /**
     * Always returns a new map; non-null keys and values are stringified, e.g. {"a": 1} becomes
     * {"a": "1"}, and others skipped.
     */
    public static Map asStringMap(Object value) {
        Map result = new HashMap();
        if (value instanceof Map) {
            Map source = (Map) value;
            for (Map.Entry entry : (Set<Map.Entry>) source.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    result.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        }
        return result;
    }

    public static long longOrDefault(Long value, long defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static String stringOrDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static boolean booleanOrDefault(Boolean value, boolean defaultValue) {
        return value == null ? defaultValue : value;
    }
}

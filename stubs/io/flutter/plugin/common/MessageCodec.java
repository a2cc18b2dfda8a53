// Stand-in for the Flutter engine's Java embedding: messages are not encoded here, so a codec
// only names itself.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}

/*
 * Concatenates prefix, value and suffix with no separators, then always throws
 * IllegalStateException with that message.
 */
package failures;

public final class IndexedIllegalState {
    public static void throwIllegalState(String prefix, int value, Object suffix) {
        String message = new StringBuilder(prefix).append(value).append(suffix).toString();
        throw new IllegalStateException(message);
    }
}

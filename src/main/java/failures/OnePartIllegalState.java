/*
 * Appends one value to the caller's builder, which stays changed, then always throws
 * IllegalStateException with its text.
 */
package failures;

public final class OnePartIllegalState {
    public static void throwIllegalState(StringBuilder sb, Object first) {
        sb.append(first);
        String message = sb.toString();
        throw new IllegalStateException(message);
    }
}

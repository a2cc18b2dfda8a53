/*
 * Appends two values in order to the caller's builder, which stays changed, then always throws
 * IllegalArgumentException with the combined text.
 */
package failures;

public final class TwoPartIllegalArgument {
    public static void throwIllegalArgument(StringBuilder sb, Object first, Object second) {
        sb.append(first);
        sb.append(second);
        String message = sb.toString();
        throw new IllegalArgumentException(message);
    }
}

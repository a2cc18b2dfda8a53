/*
 * Appends one value to the caller's builder, which stays changed, then always throws
 * IllegalArgumentException with its text.
 */
package failures;

public final class OnePartIllegalArgument {
    public static void throwIllegalArgument(StringBuilder sb, Object first) {
        sb.append(first);
        String message = sb.toString();
        throw new IllegalArgumentException(message);
    }
}

/*
 * Concatenates head and two values with no separators, then always throws IllegalArgumentException
 * with that message.
 */
package preconditions;

public final class TwoPartIllegalArgumentError {
    public static void throwIllegalArgument(String head, Object first, Object second) {
        String message = new StringBuilder(head).append(first).append(second).toString();
        throw new IllegalArgumentException(message);
    }
}

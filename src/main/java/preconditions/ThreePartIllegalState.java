/*
 * Concatenates head and three values with no separators, then always throws IllegalStateException
 * with that message.
 */
package preconditions;

public final class ThreePartIllegalState {
    public static void throwIllegalState(String head, Object first, Object second, Object third) {
        String message = new StringBuilder(head).append(first).append(second).append(third).toString();
        throw new IllegalStateException(message);
    }
}

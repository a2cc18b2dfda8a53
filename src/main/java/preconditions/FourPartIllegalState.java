/*
 * Concatenates head and four values with no separators, then always throws IllegalStateException
 * with that message.
 */
package preconditions;

public final class FourPartIllegalState {
    public static void throwIllegalState(String head, Object first, Object second, Object third, Object fourth) {
        String message = new StringBuilder(head).append(first).append(second).append(third).append(fourth).toString();
        throw new IllegalStateException(message);
    }
}

/*
 * Always throws IndexOutOfBoundsException naming item position, offset and state, with details
 * appended directly after the state number without a separator.
 */
package failures;

public final class PositionInconsistency {
    public static void throwPositionInconsistency(int itemPosition, int offset, int state, Object details) {
        String message = "Inconsistency detected. Invalid item position " + itemPosition + "(offset:" + offset + ").state:" + state +
                details;
        throw new IndexOutOfBoundsException(message);
    }
}

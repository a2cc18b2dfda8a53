/*
 * Checks that each failure helper throws its own exception type, with a message made by joining
 * the given parts in order.
 */
package failures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FailuresTest {
    @Test
    public void eachHelperThrowsItsTypeWithThePartsInOrder() {
        // The int 3 is joined as text between the two strings.
        assertEquals("at 3 bytes", assertThrows(IllegalStateException.class,
                () -> IndexedIllegalState.throwIllegalState("at ", 3, " bytes")).getMessage());
        // The StringBuilder's text comes first, then each part.
        assertEquals("head:a", assertThrows(IllegalArgumentException.class,
                () -> OnePartIllegalArgument.throwIllegalArgument(new StringBuilder("head:"), "a")).getMessage());
        assertEquals("head:a", assertThrows(IllegalStateException.class,
                () -> OnePartIllegalState.throwIllegalState(new StringBuilder("head:"), "a")).getMessage());
        assertEquals("head:ab", assertThrows(IllegalArgumentException.class,
                () -> TwoPartIllegalArgument.throwIllegalArgument(new StringBuilder("head:"), "a", "b")).getMessage());
        // Position 5, offset 2 and state 3 are placed in fixed text, and the last part is appended
        // after the state.
        assertEquals("Inconsistency detected. Invalid item position 5(offset:2).state:3 details",
                assertThrows(IndexOutOfBoundsException.class,
                        () -> PositionInconsistency.throwPositionInconsistency(5, 2, 3, " details")).getMessage());
    }
}

/*
 * Checks that each fixed-arity throw helper raises its own exception type, with a message of the
 * header followed by the parts in argument order.
 */
package preconditions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PreconditionsTest {
    @Test
    public void eachHelperThrowsItsTypeWithThePartsInOrder() {
        // Header "h" with parts 1 to 4 must give "h1234", so no separators are expected between
        // the parts.
        assertEquals("h1234", assertThrows(IllegalStateException.class,
                () -> FourPartIllegalState.throwIllegalState("h", 1, 2, 3, 4)).getMessage());
        assertEquals("h123", assertThrows(IllegalStateException.class,
                () -> ThreePartIllegalState.throwIllegalState("h", 1, 2, 3)).getMessage());
        assertEquals("h12", assertThrows(IllegalArgumentException.class,
                () -> TwoPartIllegalArgumentError.throwIllegalArgument("h", 1, 2)).getMessage());
    }
}

/*
 * Checks that extraction returns the very throwable the lambda yields; assertSame fails if it is
 * wrapped or copied.
 */
package unwrap;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ThrowableExtractorTest {
    @Test
    public void handsBackTheOutcomesThrowable() {
        Throwable failure = new IllegalStateException("failed");
        assertSame(failure, ThrowableExtractor.extractThrowable(() -> failure));
    }
}

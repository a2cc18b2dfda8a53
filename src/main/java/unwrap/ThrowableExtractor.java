/*
 * Static helper returning whatever the given Outcome's throwable method returns.
 */
package unwrap;

public abstract class ThrowableExtractor {
    public static Throwable extractThrowable(Outcome result) {
        return result.throwable();
    }
}

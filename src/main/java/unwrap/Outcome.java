/*
 * Declares one accessor that returns a Throwable.
 */
package unwrap;

public interface Outcome {
    Throwable throwable();
}

/*
 * Declares a no-argument supplier that returns an object on each get call.
 */
package unnamed;

public interface ObjectSupplier {
    Object get();
}

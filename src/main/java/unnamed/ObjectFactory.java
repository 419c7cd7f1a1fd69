/*
 * Declares a one-argument factory that makes a new object from a given input.
 */
package unnamed;

public interface ObjectFactory {
    Object newInstance(Object t);
}

/*
 * Holds one shared instance of itself, created when the class is initialized; it has no other
 * state.
 */
package unnamed;

public final class SharedInstanceHolder {
    public static final SharedInstanceHolder INSTANCE = new SharedInstanceHolder();
}

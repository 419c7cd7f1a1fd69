/*
 * Holds a constant debug switch, which is off, and four per-thread slots created once when the
 * class loads.
 */
package unnamed;

public abstract class DebugFlags {

    public static final boolean DEBUG = false;

    public static final ThreadLocal[] THREAD_LOCALS = new ThreadLocal[4];
    static {
        for (int i = 0; i < THREAD_LOCALS.length; ++i) {
            THREAD_LOCALS[i] = new ThreadLocal<Object>();
        }
    }

    public static final boolean isDebug() {
        return DEBUG;
    }
}

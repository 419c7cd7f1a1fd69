/*
 * Abstract base that implements ListenerHost.Listener but adds no members of its own.
 */
package unnamed;

public abstract class BaseListener implements ListenerHost.Listener {
}

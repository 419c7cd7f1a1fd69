/*
 * Provider that reads a Context from the wrapped provider on each get call and returns a new
 * ContextBoundImpl built around it. The wrapped provider must be a ContextHolder.
 */
package unnamed;

import android.content.Context;

public final class ContextBoundFactory implements Provider {
    public final Provider contextProvider;

    public ContextBoundFactory(Provider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        Context context = ((ContextHolder) contextProvider).get();
        return new ContextBoundImpl(context);
    }
}

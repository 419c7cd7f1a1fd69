/*
 * A duration spec whose duration query runs the stored callback and then reports -1 instead of a
 * real length.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

public final class CallbackDurationSpec extends DurationSpec {
    public final String name;
    public final boolean isOneShot;
    public final Function0 callback;

    public CallbackDurationSpec(String name, boolean isOneShot, Function0 callback) {
        super(name, isOneShot);
        this.name = name;
        this.isOneShot = isOneShot;
        this.callback = callback;
    }

    @Override
    public long getDuration() {
        // The callback runs on each call to getDuration.
        this.callback.invoke();
        return -1L;
    }

}

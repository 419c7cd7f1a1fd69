/*
 * Singleton source that always returns the same builtin serial descriptor, fixed when the class is
 * initialized.
 */
package unnamed;

public final class DescriptorProvider implements DescriptorSource {
    public static final DescriptorProvider INSTANCE = new DescriptorProvider();
    public static final SerialDescriptor descriptor = BuiltinDescriptors.DESCRIPTOR;

    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }
}

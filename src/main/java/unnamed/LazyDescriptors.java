/*
 * Creates a serial descriptor whose real descriptor comes from the given block and is fetched only
 * when first needed. Name, kind, element count and element descriptors all forward to that
 * delegate. isInline instead uses the interface's default implementation on the wrapper.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

public abstract class LazyDescriptors {
    public static final SerialDescriptor lazyDescriptor(Function0 block) {
        return createLazyDescriptor(block);
    }

    public static final SerialDescriptor createLazyDescriptor(Function0 block) {
        return new SerialDescriptor() {
            public final Lazy lazy;

            {
                // The block is only handed to LazyKt.lazy here and is read through getValue in
                // getDelegate, so building the wrapper does not build the delegate.
                this.lazy = LazyKt.lazy(block);
            }

            public final SerialDescriptor getDelegate() {
                return (SerialDescriptor) this.lazy.getValue();
            }

            @Override
            public String getSerialName() {
                return this.getDelegate().getSerialName();
            }

            @Override
            public SerialKind getKind() {
                return this.getDelegate().getKind();
            }

            @Override
            public int getElementsCount() {
                return this.getDelegate().getElementsCount();
            }

            @Override
            public SerialDescriptor getElementDescriptor(int index) {
                return this.getDelegate().getElementDescriptor(index);
            }

            @Override
            public boolean isInline() {
                // This is not forwarded to the delegate; the interface default is applied to this
                // wrapper.
                return SerialDescriptor.DefaultImpls.isInline(this);
            }
        };
    }
}

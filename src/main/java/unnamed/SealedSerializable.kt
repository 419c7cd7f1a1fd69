/*
 * Sealed base class whose companion returns the SealedSerializer object as its serializer.
 */
package unnamed

sealed class SealedSerializable {
    companion object {
        fun serializer(): TypeSerializer<SealedSerializable> {
            return SealedSerializer
        }
    }
}

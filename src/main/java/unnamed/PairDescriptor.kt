/*
 * Describes a pair as a two-element LIST under serialName; subclasses supply the remaining
 * descriptor members.
 */
package unnamed

import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind

@OptIn(SealedSerializationApi::class)
internal abstract class PairDescriptor(
    override val serialName: String,
    val firstElement: SerialDescriptor,
    val secondElement: SerialDescriptor
) : SerialDescriptor {

    override val kind: SerialKind get() = StructureKind.LIST
    override val elementsCount: Int = 2

    override fun getElementDescriptor(index: Int): SerialDescriptor {
        require(index >= 0) { "Illegal index $index, $serialName expects only non-negative indices" }
        // Index parity picks the element, so 2 maps to firstElement and 3 to secondElement;
        // negative indices fail require.
        return when (index % 2) {
            0 -> firstElement
            1 -> secondElement
            else -> error("Unreached")
        }
    }

    /**
     * Two descriptors are equal when the name and both element descriptors match, which hashCode
     * mirrors.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PairDescriptor) return false
        if (serialName != other.serialName) return false
        if (firstElement != other.firstElement) return false
        if (secondElement != other.secondElement) return false
        return true
    }

    override fun hashCode(): Int {
        var result = serialName.hashCode()
        result = 31 * result + firstElement.hashCode()
        result = 31 * result + secondElement.hashCode()
        return result
    }

    override fun toString(): String {
        return "$serialName($firstElement, $secondElement)"
    }
}

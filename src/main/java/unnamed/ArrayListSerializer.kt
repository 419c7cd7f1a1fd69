/*
 * Serializes ArrayList through the shared list-like logic, reporting its own serial name.
 */
package unnamed

import kotlinx.serialization.descriptors.SerialDescriptor

class ArrayListSerializer(
    elementDesc: SerialDescriptor
) : ListLikeSerializer(elementDesc) {
    override val serialName: String = "kotlin.collections.ArrayList"
}

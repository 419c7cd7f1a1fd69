/*
 * Hashes a descriptor from its name, the type parameters' content hash and separate rolling hashes
 * of its elements' names and kinds. Each is folded in with multiplier 31, and a null name or kind
 * counts as 0.
 */
package unnamed

/**
 * 根据描述符名称、类型参数及各元素的名称和种类计算hash值
 */
fun TypeDescriptor.computeTypeHash(typeParams: Array<TypeDescriptor>): Int {
    var typeHash = name.hashCode()
    typeHash = 31 * typeHash + typeParams.contentHashCode()

    val elements = TypeDescriptors.elements(this)
    val nameHash = elements.fold(1) { acc, quadValue ->
        31 * acc + (quadValue.name?.hashCode() ?: 0)
    }
    val kindHash = elements.fold(1) { acc, quadValue ->
        31 * acc + (quadValue.kind?.hashCode() ?: 0)
    }

    typeHash = 31 * typeHash + nameHash
    typeHash = 31 * typeHash + kindHash

    return typeHash

}

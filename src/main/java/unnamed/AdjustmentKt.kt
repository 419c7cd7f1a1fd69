/*
 * Packs offset and cursor into one Long. With no layout it returns pack(0, 0), and with neither a
 * source mapping nor an adjustment it returns the packed pair unchanged; otherwise the adjustment
 * refines it.
 */
package unnamed

fun computeAdjustedOffset(
    result: TextLayout?,
    offset: Int,
    cursor: Int,
    source: TextMapping?,
    upstream: Boolean,
    adjustment: OffsetAdjustment
): Long {
    if (result == null) {
        return OffsetPacking.pack(0, 0)
    }
    val packed = OffsetPacking.pack(offset, cursor)
    if (source == null && adjustment == OffsetAdjustment.None) {
        return packed
    }
    return adjustment.adjust(
        result = result,
        packedOffset = packed,
        lastCursor = -1,
        upstreamPreferred = upstream,
        source = source
    )
}

/*
 * Packs four Int bounds into one Long through BoundsPacker and reorders them by Orientation.
 * Values are read back through BoundsUnpacker's width and height accessors.
 */
package unnamed

fun packBounds(mainMin: Int, mainMax: Int, crossMin: Int, crossMax: Int): Long {
    return boundsOf(BoundsPacker.pack(mainMin, mainMax, crossMin, crossMax))
}

/**
 * Returns its argument unchanged.
 */
fun boundsOf(value: Long): Long {
    return value
}

// Reads the packed bounds along the given orientation: main axis first, cross axis second.
fun toOrientedBounds(bounds: Long, orientation: Orientation): Long {
    val horizontal = Orientation.Horizontal
    return packBounds(
        if (orientation === horizontal) BoundsUnpacker.minWidth(bounds) else BoundsUnpacker.minHeight(bounds),
        if (orientation === horizontal) BoundsUnpacker.maxWidth(bounds) else BoundsUnpacker.maxHeight(bounds),
        if (orientation === horizontal) BoundsUnpacker.minHeight(bounds) else BoundsUnpacker.minWidth(bounds),
        if (orientation === horizontal) BoundsUnpacker.maxHeight(bounds) else BoundsUnpacker.maxWidth(bounds)
    )
}

/**
 * Each omitted argument keeps its current value, so copyBounds(b, mainMax = 100) replaces only the
 * max width.
 */
fun copyBounds(
    bounds: Long,
    mainMin: Int = BoundsUnpacker.minWidth(bounds),
    mainMax: Int = BoundsUnpacker.maxWidth(bounds),
    crossMin: Int = BoundsUnpacker.minHeight(bounds),
    crossMax: Int = BoundsUnpacker.maxHeight(bounds),
): Long {
    return packBounds(mainMin, mainMax, crossMin, crossMax)
}

/**
 * Same ordering as toOrientedBounds, packed straight through BoundsPacker: Horizontal keeps width
 * first, and any other orientation puts height first.
 */
fun swapOrientation(bounds: Long, orientation: Orientation): Long {
    return if (orientation === Orientation.Horizontal) {
        BoundsPacker.pack(
            BoundsUnpacker.minWidth(bounds),
            BoundsUnpacker.maxWidth(bounds),
            BoundsUnpacker.minHeight(bounds),
            BoundsUnpacker.maxHeight(bounds)
        )
    } else {
        BoundsPacker.pack(
            BoundsUnpacker.minHeight(bounds),
            BoundsUnpacker.maxHeight(bounds),
            BoundsUnpacker.minWidth(bounds),
            BoundsUnpacker.maxWidth(bounds)
        )
    }
}

/*
 * Helpers for 4x4 matrices stored as 16 floats in row-major order, with element (row, col) at col
 * + row * 4.
 */
package unnamed

/** Calculates the dot product between a row of [lhs] with a column of [rhs]. */
internal fun dotProductRowColumn(
    lhs: FloatArray,
    row: Int,
    rhs: FloatArray,
    col: Int
): Float = dotRowColumn(lhs, row, rhs, col)

/**
 * Row 1 with column 2 multiplies lhs[4..7] pairwise with rhs[2], rhs[6], rhs[10] and rhs[14], then
 * sums the products.
 */
internal fun dotRowColumn(lhs: FloatArray, row: Int, rhs: FloatArray, col: Int): Float =
    lhs[0 + row * 4] * rhs[col + 0] +
        lhs[1 + row * 4] * rhs[col + 4] +
        lhs[2 + row * 4] * rhs[col + 8] +
        lhs[3 + row * 4] * rhs[col + 12]


internal fun FloatArray.isIdentityMatrix(): Boolean {
    for (i in 0 until 4) {
        for (j in 0 until 4) {
            val expected = if (i == j) 1f else 0f
            if (this[j + i * 4] != expected) {
                return false
            }
        }
    }

    return true
}

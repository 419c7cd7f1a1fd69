package unnamed

import android.graphics.Matrix

/**
 * Sets this Android 3x3 matrix from a 4x4 matrix array. This will throw an
 * exception if the 4x4 matrix represents an arbitrary transformation.
 *
 * The array is left unchanged when this returns.
 */
fun Matrix.fillMatrixFromArray(matrix: FloatArray) {
    // Verify that a 4x4 matrix can be converted to a 3x3 matrix
    require(
        matrix[2] == 0f && matrix[6] == 0f && matrix[10] == 1f &&
            matrix[14] == 0f && matrix[8] == 0f && matrix[9] == 0f && matrix[11] == 0f
    ) { "Android does not support arbitrary transforms" }

    // Values of the 4x4 matrix that get overwritten below
    val m00 = matrix[0]
    val m01 = matrix[1]
    val m02 = matrix[2]
    val m03 = matrix[3]
    val m10 = matrix[4]
    val m11 = matrix[5]
    val m12 = matrix[6]
    val m13 = matrix[7]
    val m20 = matrix[8]
    // Indices 12 and 13 hold the x and y translation, as fillArrayFromMatrix writes them.
    val m30 = matrix[12]
    val m31 = matrix[13]
    val m33 = matrix[15]

    // Map the 4x4 values to the positions of a 3x3 matrix
    matrix[0] = m00
    matrix[1] = m10
    matrix[2] = m30
    matrix[3] = m01
    matrix[4] = m11
    matrix[5] = m31
    matrix[6] = m03
    matrix[7] = m13
    matrix[8] = m33

    // setValues reads only the first nine entries, as a row-major 3x3.
    setValues(matrix)

    // Reset the array values
    matrix[0] = m00
    matrix[1] = m01
    matrix[2] = m02
    matrix[3] = m03
    matrix[4] = m10
    matrix[5] = m11
    matrix[6] = m12
    matrix[7] = m13
    matrix[8] = m20
}

/**
 * Fills this 4x4 matrix array from an Android matrix.
 *
 * Assumes this array holds 16 values.
 */
fun FloatArray.fillArrayFromMatrix(matrix: Matrix) {
    // getValues writes only the first nine entries, row-major. The rest are filled below as a
    // column-major 4x4 with an identity z axis, e.g. the 3x3 translation at index 2 moves to index
    // 12.
    matrix.getValues(this)
    val m00 = this[0]
    val m01 = this[1]
    val tx = this[2]
    val m10 = this[3]
    val m11 = this[4]
    val ty = this[5]
    val sx = this[6]
    val sy = this[7]
    val x = this[8]

    this[0] = m00
    this[1] = m10
    this[2] = 0f
    this[3] = sx
    this[4] = m01
    this[5] = m11
    this[6] = 0f
    this[7] = sy
    this[8] = 0f
    this[9] = 0f
    this[10] = 1f
    this[11] = 0f
    this[12] = tx
    this[13] = ty
    this[14] = 0f
    this[15] = x
}

/*
 * Builds a view-to-window transform into a caller's matrix array. It resets the array, then works
 * from the topmost ancestor down, pre-applying each view's scroll, position and own matrix. Two
 * buffers are reused across calls, so calls on one instance share state.
 */
package unnamed

import android.graphics.Matrix
import android.view.View

class ViewMatrixCalculator : MatrixCalculator {
  private val locationBuffer = IntArray(2)
  private val tmpMatrix = MatrixArrays.create()
  override fun applyMatrix(view: View, matrixTS: FloatArray) {
    MatrixArrays.reset(matrixTS)
    accumulateViewOffsets(view, matrixTS)
  }

  private fun preConcatMatrix(matrixTS: FloatArray, matrix: Matrix) {
    MatrixUtils.fillArrayFromMatrix(tmpMatrix, matrix)
    MatrixMath.preTransform(matrixTS, tmpMatrix)
  }

  private fun translateMatrix(matrixTS: FloatArray, tx: Float, ty: Float) {
    MatrixArrays.reset(tmpMatrix)
    MatrixArrays.translate(tmpMatrix, tx, ty)
    MatrixMath.preTransform(matrixTS, tmpMatrix)
  }

  /**
   * The parent is handled first, so ancestor transforms come before the child's. The top view uses
   * its window location in place of left and top.
   */
  private fun accumulateViewOffsets(view: View?, matrixTS: FloatArray) {
    var mView: View? = view
    if (mView!!.parent is View) {
      val parent: View = mView.parent as View
      accumulateViewOffsets(parent, matrixTS)
      // Example: a view at left 10 scrolled by 4 adds a net x shift of 6 before its own matrix.
      translateMatrix(matrixTS, -mView.scrollX.toFloat(), -mView.scrollY.toFloat())
      translateMatrix(matrixTS, mView.left.toFloat(), mView.top.toFloat())
    } else {
      mView!!.getLocationInWindow(locationBuffer)
      translateMatrix(matrixTS, -mView.scrollX.toFloat(), -mView.scrollY.toFloat())
      translateMatrix(
        matrixTS,
        locationBuffer[0].toFloat(),
        locationBuffer[1].toFloat(),
      )
    }
    val matrix: Matrix = mView!!.matrix
    // Identity matrices are skipped, which saves a copy and a multiply.
    if (!matrix.isIdentity) {
      preConcatMatrix(matrixTS, matrix)
    }
  }
}

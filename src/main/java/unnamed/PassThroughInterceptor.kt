/*
 * Casts the chain to pc4, copies it through pc4.d, and returns a(realChain.i()) on that copy.
 */
package unnamed

object PassThroughInterceptor : lf2 {
    override fun intercept(chain: lf2.a): ij4 {
        val realChain = chain as pc4
        return pc4.d(realChain, 0, realChain.e().q(realChain), null, 0, 0, 0, 61, null).a(realChain.i())
    }
}

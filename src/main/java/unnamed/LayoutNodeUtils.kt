/*
 * Climbs parents from the layout node, jumping to each non-virtual parent rootNode, until a parent
 * lacks one; returns that node's delegate.
 */
package unnamed

/**
 * 通过任意层级的子节点找到其根节点
 */
fun LayoutNodeDelegate.findRootNode(): LayoutNodeDelegate {
    var current = layoutNode
    while (true) {
        if (current.parent?.rootNode == null) {
            break
        }
        val outer = current.parent?.rootNode
        if (outer!!.isVirtual) {
            current = current.parent!!
        } else {
            current = current.parent!!.rootNode!!
        }
    }
    return current.outerWrapper.delegate!!
}

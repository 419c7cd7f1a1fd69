/*
 * Describes a vector image by name, default size, viewport size, a root group node, tint and
 * mirroring, with equality and hashing over all nine properties. Builder assembles the node tree
 * through groupStack, which starts with the root GroupInfo: addGroup hands a new GroupInfo to the
 * stack, addPath appends a v16 to the group peekGroup returns, and popGroup turns a GroupInfo
 * taken from the stack into a q16 added to the group then on top. build closes remaining groups,
 * converts the root and marks the builder used, after which every further call fails in
 * ensureNotBuilt.
 */
package unnamed

class VectorImage(
    val name: String,

    val defaultWidth: v31,
    val defaultHeight: v31,

    val viewportWidth: Float,
    val viewportHeight: Float,
    val root: q16,
    val tintColor: q90,
    val tintBlendMode: fu,
    val autoMirror: Boolean
) {
    /**
     * Compares the same nine properties that hashCode mixes, so equal images always share a hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VectorImage) return false
        if (name != other.name) return false
        if (defaultWidth != other.defaultWidth) return false
        if (defaultHeight != other.defaultHeight) return false
        if (viewportWidth != other.viewportWidth) return false
        if (viewportHeight != other.viewportHeight) return false
        if (root != other.root) return false
        if (tintColor != other.tintColor) return false
        if (tintBlendMode != other.tintBlendMode) return false
        return autoMirror == other.autoMirror
    }

    /**
     * Mixes the properties with the usual multiplier 31 in declaration order; adding a property
     * means updating both this and equals.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + defaultWidth.hashCode()
        result = 31 * result + defaultHeight.hashCode()
        result = 31 * result + viewportWidth.hashCode()
        result = 31 * result + viewportHeight.hashCode()
        result = 31 * result + root.hashCode()
        result = 31 * result + tintColor.hashCode()
        result = 31 * result + tintBlendMode.hashCode()
        result = 31 * result + autoMirror.hashCode()
        return result
    }

    companion object Factory

    class Builder(
        private val name: String = "",
        private val defaultWidth: v31,
        private val defaultHeight: v31,
        private val viewportWidth: Float,
        private val viewportHeight: Float,
        private val tintColor: q90 = q90.b.f(),
        private val tintBlendMode: fu = fu.b.z(),
        private val autoMirror: Boolean = false
    ) {
        /**
         * Set only by build; once true, ensureNotBuilt makes every addPath, addGroup, popGroup or
         * build call throw.
         */
        private var built: Boolean = false

        /**
         * Mutable holder for a group still being filled, with identity defaults of scale 1 and
         * rotation, pivot and translation 0.
         */
        private class GroupInfo(
            var name: String = "",
            var rotation: Float = 0.0f,
            var pivotX: Float = 0.0f,
            var pivotY: Float = 0.0f,
            var scaleX: Float = 1.0f,
            var scaleY: Float = 1.0f,
            var translationX: Float = 0.0f,
            var translationY: Float = 0.0f,
            var clipPathData: List<Any?> = r16.e(),
            var children: MutableList<Any?> = mutableListOf(),
        )

        /**
         * peekGroup reads the entry that addPath and popGroup attach nodes to, with root placed
         * here first by init.
         */
        private val groupStack: ArrayList<GroupInfo> = ArrayList()
        private var root: GroupInfo = GroupInfo()

        init {
            /**
             * Puts root into groupStack before any call, so peekGroup has a group to return from
             * the very first addPath.
             */
            o72.c(groupStack, root)
        }

        fun addPath(
            pathData: List<Any?>,
            pathFillType: Int = r16.b(),
            name: String = "",
            fill: sw? = null,
            fillAlpha: Float = 1.0f,
            stroke: sw? = null,
            strokeAlpha: Float = 1.0f,
            strokeLineWidth: Float = 0.0f,
            strokeLineCap: Int = r16.c(),
            strokeLineJoin: Int = r16.d(),
            strokeLineMiter: Float = 4.0f,
            trimPathStart: Float = 0.0f,
            trimPathEnd: Float = 1.0f,
            trimPathOffset: Float = 0.0f
        ): Builder = apply {
            ensureNotBuilt()
            // v16 takes name before pathData, an order that differs from this method's parameters,
            // so the positional arguments must stay as written.
            peekGroup().children.add(
                v16(
                    name,
                    pathData,
                    pathFillType,
                    fill,
                    fillAlpha,
                    stroke,
                    strokeAlpha,
                    strokeLineWidth,
                    strokeLineCap,
                    strokeLineJoin,
                    strokeLineMiter,
                    trimPathStart,
                    trimPathEnd,
                    trimPathOffset
                )
            )
        }

        fun addGroup(
            name: String = "",
            rotation: Float = 0.0f,
            pivotX: Float = 0.0f,
            pivotY: Float = 0.0f,
            scaleX: Float = 1.0f,
            scaleY: Float = 1.0f,
            translationX: Float = 0.0f,
            translationY: Float = 0.0f,
            clipPathData: List<Any?> = r16.e()
        ): Builder = apply {
            ensureNotBuilt()
            // The new group starts with no children; content added before its popGroup goes into
            // it.
            o72.c(
                groupStack,
                GroupInfo(
                    name = name,
                    rotation = rotation,
                    pivotX = pivotX,
                    pivotY = pivotY,
                    scaleX = scaleX,
                    scaleY = scaleY,
                    translationX = translationX,
                    translationY = translationY,
                    clipPathData = clipPathData
                )
            )
        }

        fun popGroup(): Builder = apply {
            ensureNotBuilt()
            // The removed group is converted with its children as they are now and attached to the
            // group beneath it, so a group should be popped only after all its content is added.
            val group = o72.b(groupStack) as GroupInfo
            peekGroup().children.add(group.toGroupNode())
        }

        /**
         * All ten values go to q16 positionally, so their order must follow q16's constructor.
         */
        private fun GroupInfo.toGroupNode(): q16 =
            q16(
                name,
                rotation,
                pivotX,
                pivotY,
                scaleX,
                scaleY,
                translationX,
                translationY,
                clipPathData,
                children
            )

        /**
         * A second build throws through ensureNotBuilt before anything is touched.
         */
        fun build(): VectorImage {
            ensureNotBuilt()
            // close any groups still open so that only the root remains on the stack
            while (groupStack.size > 1) {
                popGroup()
            }
            // built is set only after the VectorImage has been constructed, so an exception while
            // converting the root leaves the builder usable.
            return VectorImage(
                name = name,
                defaultWidth = defaultWidth,
                defaultHeight = defaultHeight,
                viewportWidth = viewportWidth,
                viewportHeight = viewportHeight,
                root = root.toGroupNode(),
                tintColor = tintColor,
                tintBlendMode = tintBlendMode,
                autoMirror = autoMirror
            ).also { built = true }
        }

        /**
         * The cast throws ClassCastException if o72.a returns anything other than a GroupInfo.
         */
        private fun peekGroup() = o72.a(groupStack) as GroupInfo

        /**
         * check throws IllegalStateException with this message whenever built is true.
         */
        private fun ensureNotBuilt() =
            check(!built) {
                "ImageVector.Builder is single use, create a new instance " +
                    "to create a new ImageVector"
            }
    }
}

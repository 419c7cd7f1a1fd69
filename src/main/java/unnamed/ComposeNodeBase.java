/*
 * Abstract Compose modifier element: subclasses build their node in createNode and copy their
 * current settings into an existing node in updateNode.
 */
package unnamed;

public abstract class ComposeNodeBase implements androidx.compose.ui.Modifier.Element {
    public abstract androidx.compose.ui.Modifier.Node createNode();
    @Override
    public abstract int hashCode();
    public abstract void updateNode(androidx.compose.ui.Modifier.Node node);
}

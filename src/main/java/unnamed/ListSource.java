/*
 * Abstract source of an untyped list, returned by getItems.
 */
package unnamed;

import java.util.List;

public abstract class ListSource {
    public abstract List getItems();
}

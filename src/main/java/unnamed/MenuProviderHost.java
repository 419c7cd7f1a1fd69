package unnamed;

import androidx.annotation.NonNull;

public interface MenuProviderHost {

    /**
     * Adds a new {@link MenuItemProvider}.
     *
     * @param provider    The {@link MenuItemProvider} to be added.
     */
    void addMenuProvider(@NonNull MenuItemProvider provider);

    /**
     * Removes a {@link MenuItemProvider} if added before.
     *
     * @param provider    The {@link MenuItemProvider} to be removed.
     */
    void removeMenuProvider(@NonNull MenuItemProvider provider);

}

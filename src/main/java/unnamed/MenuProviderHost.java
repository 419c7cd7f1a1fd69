package unnamed;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;

public interface MenuProviderHost {

    /**
     * Adds a new {@link MenuProvider}.
     *
     * @param provider    The {@link MenuProvider} to be added.
     */
    void addMenuProvider(@NonNull MenuProvider provider);

    /**
     * Removes a {@link MenuProvider} if added before.
     *
     * @param provider    The {@link MenuProvider} to be removed.
     */
    void removeMenuProvider(@NonNull MenuProvider provider);

}

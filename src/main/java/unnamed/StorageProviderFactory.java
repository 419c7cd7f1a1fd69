package unnamed;

public final class StorageProviderFactory implements Provider {

    public static Storage provideStorage() {
        // Makes a new Storage on every call. Nothing is cached.
        return new Storage();
    }

    @Override
    public final Object get() {
        return provideStorage();
    }
}

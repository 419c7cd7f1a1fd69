/*
 * Provider that assembles a new ServiceImpl from nine dependency providers on each get call. The
 * context, config, repository, settings, storage and session are fetched at once and cast to their
 * types. The scheduler, dispatcher and time provider are not fetched here; they are passed on
 * wrapped by LazyProviders.singletonOf.
 */
package unnamed;

import android.content.Context;

public final class ServiceProviderFactory implements Provider {
    public final Provider context;

    public final Provider config;

    public final Provider repository;

    public final Provider scheduler;

    public final Provider settings;

    public final Provider storage;

    public final Provider session;

    public final Provider dispatcher;

    public final Provider timeProvider;

    public ServiceProviderFactory(Provider context, Provider config, Provider repository, Provider scheduler, Provider settings, Provider storage, Provider session, Provider dispatcher, Provider timeProvider) {
        this.context = context;
        this.config = config;
        this.repository = repository;
        this.scheduler = scheduler;
        this.settings = settings;
        this.storage = storage;
        this.session = session;
        this.dispatcher = dispatcher;
        this.timeProvider = timeProvider;
    }

    @Override
    public final Object get() {
        // The context provider must be a ContextHolder; any other provider type throws
        // ClassCastException.
        Context context = ((ContextHolder) this.context).get();
        Object config = this.config.get();
        Object repository = this.repository.get();
        SingletonProvider scheduler = LazyProviders.singletonOf(this.scheduler);
        Object settings = this.settings.get();
        Object storage = this.storage.get();
        Session session = (Session) this.session.get();

        SingletonProvider dispatcher = LazyProviders.singletonOf(this.dispatcher);
        SingletonProvider timeProvider = LazyProviders.singletonOf(this.timeProvider);

        // Each cast throws ClassCastException if its provider returns a different type.
        return new ServiceImpl(context, (Config) config, (Repository) repository, scheduler, (Settings) settings, (Storage) storage, session, dispatcher, timeProvider);
    }

}

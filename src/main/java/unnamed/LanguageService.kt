package unnamed

/**
 * The language service kept in [ServiceRegistry] (registered by LanguageInitializer).
 */
interface LanguageService : ServiceApi

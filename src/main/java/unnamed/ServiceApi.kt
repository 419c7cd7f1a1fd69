package unnamed

/** Marker of the app's services kept in ServiceRegistry. */
interface ServiceApi

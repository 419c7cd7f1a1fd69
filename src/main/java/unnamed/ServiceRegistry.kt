/*
 * A process-wide concurrent map from a class key to one ServiceApi instance. The first
 * registration for a key wins, and getService casts the stored instance to the requested type.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap

object ServiceRegistry {

    val services = ConcurrentHashMap<Class<*>, ServiceApi>()

    fun <T> hasService(clz: Class<*>): Boolean {
        return services.containsKey(clz)
    }

    fun <T : ServiceApi> getService(clz: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return services[clz] as T
    }

    fun <T : ServiceApi> registerService(clz: Class<in T>, t: T) {
        if(!hasService<T>(clz)) {
            services.putIfAbsent(clz, t)
        }
    }
}

// Stand-in for the host SDK's module manager (no registry serves the host SDK): the host registers
// its services here; a module's own services are found through META-INF/services.
package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

object ModuleManager {

    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> registerService(clazz: Class<T>, service: T) {
        services[clazz] = service
    }

    /** Forgets every service, the host's and the loaded ones. */
    fun clear() {
        services.clear()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getService(clazz: Class<T>): T? {
        services[clazz]?.let { return it as T }
        val loaded = ServiceLoader.load(clazz, clazz.classLoader).firstOrNull() ?: return null
        return (services.putIfAbsent(clazz, loaded as Any) ?: loaded) as T
    }
}

/*
 * A process-wide registry of singletons, each made on first request and keyed by its class.
 */
package core

/**
 * Hands out one instance of each class, made with its no-argument constructor on first request.
 */
class ServiceLocator private constructor() {
    private val instances = HashMap<Class<*>, Any>()

    @Synchronized
    fun get(type: Class<*>): Any = instances.getOrPut(type) { type.getDeclaredConstructor().newInstance() }

    companion object {
        private val instance = ServiceLocator()

        fun getInstance(): ServiceLocator = instance
    }
}

/*
 * Builds named events with ordered parameters and logs each sent event as one line.
 */
package core

import logging.Logger

/**
 * No analytics server exists here: a sent event is written to the log under the tag "Analytics".
 */
class AnalyticsManager {
    fun createEvent(name: String) = Event(name)

    fun sendEvent(event: Event) {
        Logger.i("Analytics", "${event.name} ${event.params}", null)
    }

    class Event(val name: String) {
        /**
         * Insertion-ordered, so the log lists parameters in put order, e.g. {a=1, b=2}. An event
         * with no parameters logs {}.
         */
        val params = LinkedHashMap<String, Any?>()

        fun put(key: String, value: Any?) {
            params[key] = value
        }
    }
}

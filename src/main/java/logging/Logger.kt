/*
 * Thin wrappers over android.util.Log. Under Robolectric these calls reach ShadowLog, which the
 * tests read back by tag.
 */
package logging

import android.util.Log

object Logger {
    fun i(tag: String, message: String, throwable: Throwable?) {
        Log.i(tag, message, throwable)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}

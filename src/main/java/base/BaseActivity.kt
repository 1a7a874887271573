/*
 * Base for the flow's activities. Each creation publishes the application context to ObjectFactory
 * and sets the shared layout. objectFactory() caches one data store per activity.
 */
package base

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.valdano.intent.sdk.R
import core.ObjectFactory

open class BaseActivity : FragmentActivity() {
    private var objectFactory: ObjectFactory? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context outlives this activity, so this static field never holds an
        // activity.
        ObjectFactory.context = applicationContext
        setContentView(R.layout.activity_base)
    }

    /** The factory that the launch Intent carries under "data_factory", else a new one. */
    fun objectFactory(): ObjectFactory = objectFactory
        ?: (intent.getParcelableExtra("data_factory") ?: ObjectFactory()).also { objectFactory = it }
}

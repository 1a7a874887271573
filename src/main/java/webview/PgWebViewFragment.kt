/*
 * A fragment whose whole view is a WebView with JavaScript on, loading its URL argument each time
 * the view is made. Without a "URL" argument the !! throws.
 */
package webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment

/** Shows the pay page at the "URL" argument. */
class PgWebViewFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            loadUrl(requireArguments().getString("URL")!!)
        }
}

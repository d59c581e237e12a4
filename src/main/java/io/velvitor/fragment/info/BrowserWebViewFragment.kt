/*
 * Shows one page of the product's site in a WebView with JavaScript turned on. The URL is the
 * entry of the browser_pages string array at the index passed under
 * BrowserChooseFragment.POSITION_KEY.
 */
package io.velvitor.fragment.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

import io.velvitor.R

/**
 * A page of the product's site: the one of the BrowserChooseFragment.TypeBrowser given by the argument "position".
 */
class BrowserWebViewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return WebView(inflater.context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val browser = view as WebView
        browser.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link taps inside this WebView instead of passing them to
        // another browser app.
        browser.webViewClient = WebViewClient()
        // requireArguments throws if the fragment was created without arguments.
        browser.loadUrl(resources.getStringArray(R.array.browser_pages)[requireArguments().getInt(BrowserChooseFragment.POSITION_KEY)])
    }
}

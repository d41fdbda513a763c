/*
 * Keeps http and https navigation inside the WebView, hands other schemes to the system, and swaps
 * in an empty response for requests TrackerControl flags, caching each URL's verdict. Page start
 * and finish are forwarded to the ClientCallback after the default handling.
 */
package me.fenteza.commons.activities.web.clients

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import me.fenteza.commons.activities.web.ads.TrackerControl
import me.fenteza.commons.activities.web.interfaces.ClientCallback
import java.util.Collections
import java.util.LinkedHashMap

class CustomWebClient(val context: Context, val callback: ClientCallback) : WebViewClient() {
    private val HTTP = "http://"
    private val HTTPS = "https://"

    private val loadedUrls: MutableMap<String, Boolean> = Collections.synchronizedMap(LinkedHashMap())

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Every branch returns true, so the WebView never loads a URL on its own, and a null URL
        // is simply dropped.
        if (url == null) {
            return true
        } else if (url.startsWith(HTTP) || url.startsWith(HTTPS)) {
            view!!.loadUrl(url)
            return true
        }

        try {
            // Other schemes go to whatever activity handles ACTION_VIEW, and any exception, for
            // example when no app handles the URI, is swallowed.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(i)
        } catch (ignored: Exception) {
            //Ignore
        }

        return true
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        val isAd: Boolean
        // Each distinct URL is checked once and its verdict reused on repeats; the map is
        // synchronized because this callback runs off the main thread.
        if (!loadedUrls.containsKey(url)) {
            isAd = TrackerControl.isAd(url)
            loadedUrls[url!!] = isAd
        } else {
            isAd = loadedUrls[url] == true
        }
        return if (isAd) {
            TrackerControl.createEmptyResource()
        } else super.shouldInterceptRequest(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        callback.onPageStarted(view)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        callback.onPageFinished(view)
    }
}

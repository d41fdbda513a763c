/*
 * Receives web page events; every method has an empty default body, so implementers override only
 * what they need.
 */
package me.fenteza.commons.activities.web.interfaces

import android.graphics.Bitmap
import android.webkit.WebView

interface ClientCallback {
    fun onPageStarted(webView: WebView?) {}
    fun onPageFinished(webView: WebView?) {}
    fun onReceivedIcon(icon: Bitmap?) {}
    fun onReceivedTitle(title: String?) {}
    fun onProgressChanged(newProgress: Int) {}
}

/*
 * Relays favicon, page-title and load-progress events from a WebView to the given ClientCallback,
 * each after the default WebChromeClient handling has run, so the host screen gets these values
 * without subclassing the client.
 */
package me.fenteza.commons.activities.web.clients

import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebView

import me.fenteza.commons.activities.web.interfaces.ClientCallback

class CustomChromeClient(val callback: ClientCallback) : WebChromeClient() {

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        super.onReceivedIcon(view, icon)
        callback.onReceivedIcon(icon)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        callback.onReceivedTitle(title)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        callback.onProgressChanged(newProgress)
    }

}

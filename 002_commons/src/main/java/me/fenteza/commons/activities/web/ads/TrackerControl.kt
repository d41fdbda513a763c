/*
 * Decides whether a WebView request goes to a blocked ad or tracking host by matching the URL's
 * host, or any parent domain of it, against a fixed set. isAd refills the set through init,
 * extracts the host with getHost and walks its labels in isAdHost. Both init and isAd lock this
 * object, so a refill never interleaves with a lookup. A blocked request is answered with the body
 * from createEmptyResource.
 */
package me.fenteza.commons.activities.web.ads

import android.text.TextUtils
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.net.MalformedURLException
import java.net.URL

object TrackerControl {
    private val AD_HOSTS = HashSet<String>()

    @Synchronized
    fun init() {
        // Clearing first makes repeated calls rebuild the same set rather than grow it, and
        // entries listed twice below are stored once.
        AD_HOSTS.clear()
        AD_HOSTS.add("doubleclick.net")
        AD_HOSTS.add("ad.doubleclick.net")
        AD_HOSTS.add("ff.doubleclick.net")
        AD_HOSTS.add("ad-emea.doubleclick.net")
        AD_HOSTS.add("g.doubleclick.net")
        AD_HOSTS.add("pubads.g.doubleclick.net")
        AD_HOSTS.add("securepubads.g.doubleclick.net")
        AD_HOSTS.add("survey.g.doubleclick.net")
        AD_HOSTS.add("partnerad.l.doubleclick.net")
        AD_HOSTS.add("ads-bid.l.doubleclick.net")
        AD_HOSTS.add("m.doubleclick.net")
        AD_HOSTS.add("s0.doubleclick.net")
        AD_HOSTS.add("static.doubleclick.net")
        AD_HOSTS.add("pagead2.googlesyndication.com")
        AD_HOSTS.add("www.google-analytics.com")
        AD_HOSTS.add("ssl.google-analytics.com")
        AD_HOSTS.add("google-analytics.com")
        AD_HOSTS.add("pagead2.googleadservices.com")
        AD_HOSTS.add("googleadservices.com")
        AD_HOSTS.add("www.googleadservices.com")
        AD_HOSTS.add("displayads-formats.googleusercontent.com")
        AD_HOSTS.add("www.googletagmanager.com")
        AD_HOSTS.add("browser.sentry-cdn.com")
        AD_HOSTS.add("www.clarity.ms")
        AD_HOSTS.add("www.facebook.com")
        AD_HOSTS.add("accounts.doubleclick.net")
        AD_HOSTS.add("pub.doubleverify.com")
        AD_HOSTS.add("ads.google.com")
        AD_HOSTS.add("adservice.google.com")
        AD_HOSTS.add("s0-2mdn-net.l.google.com")
        AD_HOSTS.add("pagead2.googleadservices.com")
        AD_HOSTS.add("pagead2.googlesyndication.com")
        AD_HOSTS.add("displayads-formats.googleusercontent.com")
    }

    @Synchronized
    fun isAd(url: String?): Boolean {
        var isAd = false
        try {
            // The set is rebuilt on every check, so callers never need to call init beforehand.
            init()
            isAd = isAdHost(getHost(url))
        } catch (ignored: MalformedURLException) {
            // Not a valid URL, so it is not treated as an ad
        }
        return isAd
    }

    // Matches the host itself or any of its parent domains
    private fun isAdHost(host: String?): Boolean {
        // Strips one label per recursion: x.ad.doubleclick.net misses, then ad.doubleclick.net
        // matches, while cdn.example.com goes to example.com and then to com, which has no dot and
        // returns false without a lookup.
        if (TextUtils.isEmpty(host)) {
            return false
        }
        val index = host!!.indexOf(".")
        return if (index >= 0) {
            AD_HOSTS.contains(host) || index + 1 < host.length && isAdHost(
                host.substring(
                    index + 1
                )
            )
        } else false
    }

    fun createEmptyResource(): WebResourceResponse {
        // A fresh stream is built on each call because a response body stream is read once, and
        // the WebView receives an empty text/plain body.
        return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream("".toByteArray()))
    }

    @Throws(MalformedURLException::class)
    fun getHost(url: String?): String {
        return URL(url).host
    }
}

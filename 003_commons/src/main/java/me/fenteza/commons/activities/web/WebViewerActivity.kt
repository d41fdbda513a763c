/*
 * Shows a web page inside the app from a URL passed in the launching intent. Both the first launch
 * and any later intent go through onNewIntent, which checks the extras, adds two tracking query
 * parameters to the URL, picks fullscreen or normal window mode and hands the URI to initWeb.
 * initWeb attaches a page client and a chrome client that share one callback interface and both
 * drive the same progress bar and toolbar title, then configures the WebView and starts the load.
 * The binding field must be inflated in onCreate before any of this runs.
 */
package me.fenteza.commons.activities.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import me.fenteza.commons.activities.web.clients.CustomChromeClient
import me.fenteza.commons.activities.web.clients.CustomWebClient
import me.fenteza.commons.activities.web.interfaces.ClientCallback
import me.fenteza.commons.databinding.ActivityWebViewerBinding

class WebViewerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWebViewerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebViewerBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        setSupportActionBar(binding.toolbar)
        // Sending the launch intent through onNewIntent puts the first launch and later intents on
        // one validation and load path. It relies on the binding and the action bar being set up
        // above.
        onNewIntent(intent = intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Rejects a missing intent, a missing URL, or a type extra that is absent or 0, since
        // getIntExtra defaults to 0. Any nonzero type passes, so both TYPE_BROWSABLE_URL and
        // TYPE_HTML_PAGE are accepted.
        if (intent == null || intent.getIntExtra(WEBVIEWER_TYPE, 0) == 0 || intent.getStringExtra(WEBVIEWER_URL) == null) {
            Toast.makeText(this, "Unauthorised launch", Toast.LENGTH_SHORT).show()
            // The return stops the rest of the method from running without a URL.
            onBackPressed()
            return
        }

        var url = intent.getStringExtra(WEBVIEWER_URL)

        // appendQueryParameter adds to any existing query and percent-encodes the values. A URL
        // carrying a=1 ends up with a=1 followed by utm_source and utm_medium, and keys already
        // present are added again.
        url = Uri.parse(url).buildUpon()
            .appendQueryParameter("utm_source", "WebViewer by Jane Doe")
            .appendQueryParameter("utm_medium", "In App WebView")
            .build().toString()

        // The full_screen extra defaults to false, so an intent without it takes the branch that
        // shows the system bars again.
        if (intent.getBooleanExtra("full_screen", false)) {
            supportActionBar?.hide()
            setStatusBarTransparent()
            fullscreen()
        } else {
            exitFullscreen()
        }

        initWeb(Uri.parse(url))
    }

    private fun setStatusBarTransparent(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            val decorView: View = window.decorView
            // Drop the top inset so the content draws under the transparent status bar
            decorView.setOnApplyWindowInsetsListener { v, insets ->
                val defaultInsets =
                    v.onApplyWindowInsets(insets)
                defaultInsets.replaceSystemWindowInsets(
                    defaultInsets.systemWindowInsetLeft,
                    0,
                    defaultInsets.systemWindowInsetRight,
                    defaultInsets.systemWindowInsetBottom
                )
            }
            // Asks for an inset pass now, so the listener applies without waiting for a later
            // layout change.
            ViewCompat.requestApplyInsets(decorView)
            window.statusBarColor =
                ContextCompat.getColor(this, android.R.color.transparent)
        }
    }

    /**
     * These are member extensions, so they can only be called inside this class, with the activity
     * as the implicit receiver. Under the swipe behaviour, a swipe brings the hidden status and
     * navigation bars back.
     */
    fun Activity.fullscreen() {
        WindowInsetsControllerCompat(window, window.decorView).run {
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    fun Activity.exitFullscreen() {
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initWeb(url: Uri){
        // This client marks the start and end of a page. On start the bar shows at a fixed 25 and
        // the window title reads loading, while the toolbar takes whatever title the WebView
        // holds. On finish the bar is hidden and the page title goes to both.
        binding.webView.webViewClient = CustomWebClient(this, object : ClientCallback {
            override fun onProgressChanged(newProgress: Int) {
                super.onProgressChanged(newProgress)
            }

            override fun onPageStarted(webView: WebView?) {
                binding.progressBar.progress = 25
                binding.progressBar.visibility = View.VISIBLE
                title = "Loading..."
                binding.toolbar.title = webView?.title
            }

            override fun onPageFinished(webView: WebView?) {
                binding.progressBar.progress = 100
                binding.progressBar.visibility = View.INVISIBLE
                title = webView?.title
                binding.toolbar.title = webView?.title
            }

            override fun onReceivedTitle(title: String?) {
                super.onReceivedTitle(title)
            }

            override fun onReceivedIcon(icon: Bitmap?) {
                super.onReceivedIcon(icon)
            }
        })

        binding.webView.webChromeClient = CustomChromeClient(object : ClientCallback {
            override fun onProgressChanged(newProgress: Int) {
                super.onProgressChanged(newProgress)
                // For example, 60 sets the bar to 60 and shows it, and 100 hides it. A value of 0
                // sets the bar to 0 but leaves its visibility unchanged.
                binding.progressBar.progress = newProgress
                if (newProgress > 0) {
                    if (newProgress == 100) {
                        binding.progressBar.visibility = View.INVISIBLE
                    } else {
                        binding.progressBar.visibility = View.VISIBLE
                    }
                }

            }

            override fun onPageFinished(webView: WebView?) {
                super.onPageFinished(webView)
            }

            override fun onPageStarted(webView: WebView?) {
                super.onPageStarted(webView)
            }

            override fun onReceivedTitle(title: String?) {
                super.onReceivedTitle(title)
                // The parameter named title shadows the activity property, so the label is needed
                // to set the activity's title.
                this@WebViewerActivity.title = title
                binding.toolbar.title = title
            }

            override fun onReceivedIcon(icon: Bitmap?) {
                super.onReceivedIcon(icon)
            }

        })

        var settings = binding.webView.settings

        settings.javaScriptEnabled = true
        // Appends a marker directly to the end of the default user agent, with no space between
        // them.
        settings.userAgentString = settings.userAgentString + "pheonix-ia/1.0"
        settings.loadWithOverviewMode = true
        // With loadWithOverviewMode, pages lay out at their viewport width and open zoomed out to
        // fit the screen.
        settings.useWideViewPort = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.builtInZoomControls = false
        settings.setSupportZoom(true)
        settings.defaultTextEncodingName = "utf-8"
        settings.allowFileAccess = false
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = true
        settings.pluginState = WebSettings.PluginState.ON
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // MIXED_CONTENT_NEVER_ALLOW stops an HTTPS page from loading HTTP subresources on API
            // 21 and up.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // The load starts only after both clients and all settings are in place, so the first
        // callbacks and requests already use them.
        binding.webView.loadUrl(url.toString())

    }

    var askedConformation: Boolean = false
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Holds the intent extra keys and the type values that callers put under WEBVIEWER_TYPE. The
     * value 0 acts as "absent" in the check in onNewIntent.
     */
    companion object {

        val WEBVIEWER_TYPE = "me.fenteza.webviewer.TYPE"
        val WEBVIEWER_URL = "me.fenteza.webviewer.URL"
        val TYPE_BROWSABLE_URL = 1
        val TYPE_HTML_PAGE = 2
    }


}

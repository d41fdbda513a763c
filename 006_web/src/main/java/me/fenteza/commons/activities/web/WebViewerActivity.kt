/*
 * Shows a web page inside an in-app WebView, driven entirely by intent extras. onCreate inflates
 * the layout and passes the launch intent to onNewIntent, which checks the extras, adds tracking
 * query parameters to the URL, picks fullscreen or normal mode, then calls initWeb. initWeb
 * attaches a page client and a chrome client whose callbacks drive the progress bar and toolbar
 * title, sets up WebView settings and loads the URL. Back presses step through the WebView history
 * before leaving the activity.
 */
package me.fenteza.commons.activities.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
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
    companion object {
        /**
         * Intent extra keys; a caller must supply a nonzero type and a URL, or the launch is
         * rejected.
         */
        val WEBVIEWER_TYPE = "me.fenteza.webviewer.TYPE"
        val WEBVIEWER_URL = "me.fenteza.webviewer.URL"
        val WEBVIEWER_TITLE = "me.fenteza.webviewer.TITLE"
        val WEBVIEWER_TITLE_ENABLED = "me.fenteza.webviewer.TITLE_ENABLED"

        val TYPE_BROWSABLE_URL = 1
        val TYPE_HTML_PAGE = 2
    }

    private lateinit var binding: ActivityWebViewerBinding
    var askedConformation = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // The launch intent goes through the same path as later intents; binding must already be
        // set because onNewIntent reaches initWeb, which uses it.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A missing type extra reads as 0, so any nonzero value passes, including both TYPE
        // constants; a missing URL also rejects.
        if (intent == null || intent.getIntExtra(WEBVIEWER_TYPE, 0) == 0 || intent.getStringExtra(WEBVIEWER_URL) == null) {
            Toast.makeText(this, "Unauthorised launch", Toast.LENGTH_SHORT).show()
            // On a fresh activity the WebView has no history, so this falls through to the default
            // back handling and leaves the activity.
            onBackPressed()
            return
        }
        val url = intent.getStringExtra(WEBVIEWER_URL)
        val uri = Uri.parse(url).buildUpon().appendQueryParameter("utm_source", "WebViewer by Sample Developer")
            .appendQueryParameter("utm_medium", "In App WebView").build()

        if (intent.getBooleanExtra(WEBVIEWER_TITLE_ENABLED, false)) {
            setTitle(intent.getStringExtra(WEBVIEWER_TITLE))
        }
        // This key is a literal, not one of the companion constants.
        if (intent.getBooleanExtra("full_screen", false)) {
            supportActionBar?.hide()
            setStatusBarTransparent()
            fullscreen(this)
        } else {
            exitFullscreen(this)
        }
        initWeb(uri)
    }

    private fun setStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView = window.decorView
            // Drop the top inset so the content draws under the status bar
            decorView.setOnApplyWindowInsetsListener { v, insets ->
                val defaultInsets: WindowInsets = v.onApplyWindowInsets(insets)
                defaultInsets.replaceSystemWindowInsets(
                    defaultInsets.systemWindowInsetLeft,
                    0,
                    defaultInsets.systemWindowInsetRight,
                    defaultInsets.systemWindowInsetBottom
                )
            }

            // Forces the listener above to run now rather than waiting for the next insets pass.
            ViewCompat.requestApplyInsets(decorView)
            window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        }
    }

    fun fullscreen(activity: Activity) {
        val window = activity.window
        val controller = WindowInsetsControllerCompat(window, window.decorView) // window is your window
        // Hidden bars come back only while the user swipes from an edge.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    fun exitFullscreen(activity: Activity) {
        val window = activity.window
        val controller = WindowInsetsControllerCompat(window, window.decorView) // window is your window
        controller.show(WindowInsetsCompat.Type.systemBars())
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initWeb(url: Uri) {
        binding.webView.webViewClient = CustomWebClient(this, object : ClientCallback {
            override fun onPageStarted(webView: WebView?) {
                // Shows some progress at once, before the chrome client reports real values.
                binding.progressBar.progress = 25
                binding.progressBar.visibility = View.VISIBLE
                binding.toolbar.title = webView?.title
            }

            override fun onPageFinished(webView: WebView?) {
                binding.progressBar.progress = 100
                binding.progressBar.visibility = View.INVISIBLE
                // After loading, the toolbar shows the caller's title, or "WEB" when titles are
                // off, replacing the page title set in onPageStarted.
                if (intent.getBooleanExtra(WEBVIEWER_TITLE_ENABLED, false)) {
                    binding.toolbar.title = intent.getStringExtra(WEBVIEWER_TITLE)
                } else {
                    binding.toolbar.title = "WEB"
                }
            }
        })
        binding.webView.webChromeClient = CustomChromeClient(object : ClientCallback {
            override fun onReceivedTitle(title: String?) {
                super.onReceivedTitle(title)
                // The toolbar title is overwritten right after, so it ends up showing the caller's
                // title or "WEB", not the page title.
                setTitle(title)
                if (intent.getBooleanExtra(WEBVIEWER_TITLE_ENABLED, false)) {
                    binding.toolbar.title = intent.getStringExtra(WEBVIEWER_TITLE)
                } else {
                    binding.toolbar.title = "WEB"
                }
            }

            override fun onProgressChanged(newProgress: Int) {
                super.onProgressChanged(newProgress)
                binding.progressBar.progress = newProgress
                // A progress of 0 leaves visibility unchanged; 100 hides the bar and values from 1
                // to 99 show it.
                if (newProgress > 0) {
                    if (newProgress == 100) {
                        binding.progressBar.visibility = View.INVISIBLE
                    } else {
                        binding.progressBar.visibility = View.VISIBLE
                    }
                }
            }
        })

        binding.webView.settings.apply {
            javaScriptEnabled = true
            // The suffix is appended directly to the existing user agent, with no separator added.
            userAgentString = this.userAgentString + "Sample-Developer-Apps/1"
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
            builtInZoomControls = false
            setSupportZoom(true)
            defaultTextEncodingName = "utf-8"
            allowFileAccess = false
            domStorageEnabled = true
            loadsImagesAutomatically = true
            pluginState = WebSettings.PluginState.ON
            // Pages loaded over https cannot pull in http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // Loads the URL with the tracking parameters added in onNewIntent.
        binding.webView.loadUrl(url.toString())
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        // Back navigation runs first, then the default handler's result is returned.
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        // Steps back through page history first; the activity only closes when no earlier page
        // remains.
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}

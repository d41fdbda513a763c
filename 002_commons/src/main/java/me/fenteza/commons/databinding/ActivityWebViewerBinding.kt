/*
 * Inflates the web viewer layout with no parent, so the caller attaches the root itself, and looks
 * up the toolbar, web view and progress bar by id. requireViewById throws when an id is missing,
 * so a layout change without that id fails at inflate time rather than leaving a null.
 */
package me.fenteza.commons.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import me.fenteza.commons.R

/**
 * What view binding makes of res/layout/activity_web_viewer.xml: the root and the views with an id.
 */
class ActivityWebViewerBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val webView: WebView,
    val progressBar: ProgressBar
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityWebViewerBinding {
            val root = inflater.inflate(R.layout.activity_web_viewer, null, false) as LinearLayout
            return ActivityWebViewerBinding(
                root,
                root.requireViewById(R.id.toolbar),
                root.requireViewById(R.id.webView),
                root.requireViewById(R.id.progressBar)
            )
        }
    }
}

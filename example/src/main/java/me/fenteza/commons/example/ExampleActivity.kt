/*
 * Builds its one Button in code as the content view. A click shows a progress dialog and then
 * starts WebViewerActivity. Once the view is ready, the activity toasts the device id. Launcher
 * reads the button field to click it and report its text.
 */
package me.fenteza.commons.example

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import me.fenteza.commons.activities.web.WebViewerActivity
import me.fenteza.commons.base.BaseActivity

/**
 * The example's one screen: a button that opens WebViewerActivity on PAGE.
 */
class ExampleActivity : BaseActivity() {

    /**
     * Assigned in getContentView, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var button: Button

    override fun getContentView(): View {
        button = Button(this)
        button.text = "Open $PAGE"
        button.setOnClickListener {
            progressDialog("Opening $PAGE")
            startActivity(
                Intent(this, WebViewerActivity::class.java)
                    .putExtra(WebViewerActivity.WEBVIEWER_TYPE, WebViewerActivity.TYPE_BROWSABLE_URL)
                    .putExtra(WebViewerActivity.WEBVIEWER_URL, PAGE)
            )
        }
        return button
    }

    override fun onViewReady(savedInstanceState: Bundle?, intent: Intent?) {
        toast("This device is ${deviceId()}")
    }

    companion object {
        const val PAGE = "https://example.com/"
    }
}

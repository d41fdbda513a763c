/*
 * Stand-in for the maker's own loader library (me.fenteza.loader), which may not be used here: a dialog
 * that shows a spinner in the theme colour and the text on a panel in the fade colour. It holds only what
 * BaseActivity and BaseFragment call; a negative direction turns the spinner the other way.
 */
package me.fenteza.loader.progress

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class LoaderProgress private constructor(context: Context, builder: Builder) : Dialog(context) {

    init {
        val spinner = ProgressBar(context).apply {
            indeterminateTintList = ColorStateList.valueOf(builder.themeColor)
            if (builder.direction < 0) scaleX = -1f
        }
        val label = TextView(context).apply {
            text = builder.text
            setTextColor(builder.themeColor)
            setPadding(0, 24, 0, 0)
        }
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            setBackgroundColor(builder.fadeColor)
            addView(spinner)
            addView(label)
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(panel)
    }

    class Builder(private val context: Context) {
        internal var direction = 1
        internal var themeColor = Color.WHITE
        internal var fadeColor = Color.DKGRAY
        internal var text = ""

        fun direction(direction: Int) = apply { this.direction = direction }
        fun themeColor(color: Int) = apply { themeColor = color }
        fun fadeColor(color: Int) = apply { fadeColor = color }
        fun text(text: String) = apply { this.text = text }
        fun build() = LoaderProgress(context, this)
    }
}

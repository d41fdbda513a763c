/*
 * Builds a progress dialog in code: a title-less Dialog holding a dark, rounded panel with a
 * spinner, a horizontal bar and two labels that stay hidden until they get text. setStyle makes
 * one of spinner and bar visible and the other GONE. The spinner turns through an endless
 * ObjectAnimator on its rotation that show starts and dismiss cancels, so only dismiss stops it.
 * Setters return the dialog, but dismiss returns nothing, so a chain ends there.
 */
package me.fenteza.commons.ui.loader

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A progress dialog: a turning spinner or a determinate bar, with a label and a details label, on a
 * dark panel. Every setter returns this dialog, and so does show(), so calls chain.
 */
class DialogProgressBars(context: Context) {

    enum class Style { SPIN_INDETERMINATE, BAR_DETERMINATE }

    private val dialog = Dialog(context)
    private val spinner = ProgressBar(context)
    private val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val label = TextView(context)
    private val detailsLabel = TextView(context)
    /**
     * Linear interpolation from 0 to 360 degrees, repeated endlessly, gives a steady turn; the
     * duration is the time for one full turn.
     */
    private val spin = ObjectAnimator.ofFloat(spinner, View.ROTATION, 0f, 360f).apply {
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        duration = SPIN_MILLIS
    }

    val isShowing: Boolean
        get() = dialog.isShowing

    init {
        for (text in listOf(label, detailsLabel)) {
            text.setTextColor(Color.WHITE)
            text.gravity = Gravity.CENTER
            // A label without text stays GONE and takes no room; showText makes it visible once
            // text is set.
            text.visibility = View.GONE
        }
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Padding, bar width and corner radius are raw pixels, so their size on screen varies
            // with density.
            setPadding(48, 48, 48, 48)
            background = GradientDrawable().apply {
                // An alpha of 204 out of 255 makes the panel black at about 80 percent opacity.
                setColor(Color.argb(204, 0, 0, 0))
                cornerRadius = 24f
            }
            addView(spinner)
            addView(bar, LinearLayout.LayoutParams(480, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(label)
            addView(detailsLabel)
        }
        // The no-title feature has to be requested before setContentView, since Android throws
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(panel)
        // A transparent window background leaves only the rounded panel visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setStyle(Style.SPIN_INDETERMINATE)
    }

    fun setStyle(style: Style) = apply {
        spinner.visibility = if (style == Style.SPIN_INDETERMINATE) View.VISIBLE else View.GONE
        bar.visibility = if (style == Style.BAR_DETERMINATE) View.VISIBLE else View.GONE
    }

    fun setLabel(label: String) = apply { showText(this.label, label) }

    fun setDetailsLabel(details: String) = apply { showText(detailsLabel, details) }

    fun setCancellable(cancellable: Boolean) = apply { dialog.setCancelable(cancellable) }

    /** The spinner turns once a second at speed 1, twice at 2. */
    fun setAnimationSpeed(speed: Int) = apply { spin.duration = SPIN_MILLIS / speed.coerceAtLeast(1) }

    /** How dark the screen behind the dialog gets, from 0 (not at all) to 1 (black). */
    fun setDimAmount(dimAmount: Float) = apply { dialog.window?.setDimAmount(dimAmount) }

    /**
     * Max and progress act only on the bar, so in spinner style they show nothing.
     */
    fun setMaxProgress(maxProgress: Int) = apply { bar.max = maxProgress }

    fun setProgress(progress: Int) = apply { bar.progress = progress }

    fun show() = apply {
        dialog.show()
        spin.start()
    }

    /**
     * The animator is cancelled along with the dialog, so it does not keep running after the
     * dialog is gone.
     */
    fun dismiss() {
        spin.cancel()
        dialog.dismiss()
    }

    private fun showText(view: TextView, text: String) {
        view.text = text
        view.visibility = View.VISIBLE
    }

    private companion object {
        /**
         * One turn at speed 1. setAnimationSpeed divides this by the speed, raised to at least 1,
         * so speed 4 gives 250 ms, and 0 or a negative speed gives 1000 ms.
         */
        const val SPIN_MILLIS = 1000L
    }
}

/*
 * Base fragment that hands view inflation and post-creation setup to subclasses and adds helpers
 * for opening activities, toasts, themed drawables and one shared progress dialog. onCreateView
 * returns the subclass's getContentView, and after the framework's onViewCreated the one-argument
 * overload runs. Every progress helper stores its dialog in progressDialog; progressDialog() and
 * dismissProgress() post to the main looper, so they can be called from any thread and take effect
 * in posting order.
 */
package me.fenteza.commons.base

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import me.fenteza.commons.ui.loader.DialogProgressBars

abstract class BaseFragment : Fragment() {

	companion object

	/**
	 * Null until a progress helper builds a dialog; only progressDialog() clears it again.
	 */
	private var progressDialog: DialogProgressBars? = null

	override fun onAttach(context: Context) {
		super.onAttach(context)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// A null return leaves the fragment without a view, and the framework then skips
		// onViewCreated.
		return getContentView(inflater, container)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		onViewCreated(savedInstanceState)
	}

	protected abstract fun getContentView(inflater: LayoutInflater?, container: ViewGroup?): View?

	protected abstract fun onViewCreated(savedInstance: Bundle?)

	protected fun progressDialog(
		message: String = "Please wait",
		style: DialogProgressBars.Style = DialogProgressBars.Style.SPIN_INDETERMINATE,
		cancelable: Boolean = false,
		maxProgress: Int = 100
	) {
		Handler(Looper.getMainLooper()).post {
			// A call while a dialog exists dismisses it, clears the field and calls itself, which
			// posts again, so the replacement dialog with the new message and style appears on a
			// later main-loop pass.
			if (progressDialog == null) {
				progressDialog = DialogProgressBars(requireContext()).setMaxProgress(maxProgress)
					.setStyle(style).setLabel(message).setCancellable(cancelable)
					.setAnimationSpeed(2).setDimAmount(0.5f).show()
			} else {
				progressDialog?.dismiss()
				progressDialog = null
				progressDialog(message, style, cancelable, maxProgress)
			}
		}
	}

	protected fun dismissProgress() {
		Handler(Looper.getMainLooper()).post {
			// Does nothing if no dialog was ever created. The dialog is not cleared here, so the
			// next progressDialog() call dismisses it and rebuilds it.
			if (progressDialog?.isShowing == true) {
				progressDialog?.dismiss()
			}
		}
	}

	// open any activity
	protected fun open(activity: Class<*>) {
		// Returns without doing anything when the fragment is not attached to a context.
		val opener = Intent(context ?: return, activity)
		opener.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		context?.startActivity(opener)
	}

	// show a toast message
	protected fun toast(message: String) {
		// Posting lets background threads call this; context is read when the runnable runs on the
		// main thread.
		Handler(Looper.getMainLooper()).post {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show()
		}
	}

	// get any drawable
	protected fun drawable(id: Int): Drawable? {
		// The activity theme resolves theme attributes in the drawable; requireActivity throws if
		// the fragment is detached.
		return ResourcesCompat.getDrawable(resources, id, requireActivity().theme)
	}

	@Deprecated(message = "use open() instead")
	protected fun openActivity(activity: Class<*>) {
		val opener = Intent(context ?: return, activity)
		opener.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		context?.startActivity(opener)
	}

	@Deprecated(message = "use toast instead")
	protected fun showToast(message: String) {
		Handler(Looper.getMainLooper()).post {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show()
		}
	}

	@Deprecated(message = "use progressDialog")
	fun spinnerProgress(title: String, detail: String, cancelable: Boolean) {
		// Runs on the calling thread instead of posting, and replaces the stored reference with
		// the new dialog.
		progressDialog = DialogProgressBars(requireContext()).setStyle(DialogProgressBars.Style.SPIN_INDETERMINATE)
				.setLabel(title).setDetailsLabel(detail).setCancellable(cancelable)
				.setAnimationSpeed(2).setDimAmount(0.5f).show()
	}

	@Deprecated(message = "use progressDialog()")
	protected fun buildProgress(message: String = "Please wait", cancelable: Boolean = false) {
		progressDialog =
			DialogProgressBars(requireContext()).setStyle(DialogProgressBars.Style.SPIN_INDETERMINATE).setLabel(message)
				.setCancellable(cancelable).setAnimationSpeed(2).setDimAmount(0.5f).show()
	}

	@Deprecated(message = "not recommended")
	protected fun dialogProgress() {
		Handler(Looper.getMainLooper()).post {
			// An existing dialog, such as one hidden by dismissProgress, is shown again rather
			// than rebuilt.
			if (progressDialog == null) {
				buildProgress("Please wait..", false)
				if (!progressDialog!!.isShowing)
					progressDialog!!.show()
			} else {
				if (!progressDialog!!.isShowing)
					progressDialog!!.show()
			}
		}
	}

	@Deprecated(message = "use drawable instead")
	protected fun getDrawable(id: Int): Drawable? {
		return ResourcesCompat.getDrawable(resources, id, requireActivity().theme)
	}
}

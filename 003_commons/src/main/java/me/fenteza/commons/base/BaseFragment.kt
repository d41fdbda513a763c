/*
 * Base for fragments that mirrors the activity base. onCreateView asks getContentView for the
 * view, and the framework's onViewCreated forwards to a one-argument abstract overload. One
 * progressDialog field backs the build, show and dismiss helpers, with showing and dismissing
 * posted to the main looper. The launch, toast and drawable helpers depend on the fragment's
 * current context or host activity.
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

    private var progressDialog: DialogProgressBars? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    protected abstract fun getContentView(inflater: LayoutInflater?, container: ViewGroup?): View?

    protected abstract fun onViewCreated(savedInstance: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstance: Bundle?): View? {
        // Only the inflater and container are passed on; whether to attach the view to the
        // container is left to getContentView.
        return getContentView(inflater, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Calls the abstract overload after the framework's own setup, so subclasses receive just
        // the saved state.
        onViewCreated(savedInstanceState)
    }

    protected fun buildProgress(message: String = "Please wait", cancelable: Boolean = false) {
        // requireContext throws IllegalStateException when the fragment is not attached, so this
        // and spinnerProgress work only while it is attached.
        progressDialog = DialogProgressBars(requireContext())
            .setStyle(DialogProgressBars.Style.SPIN_INDETERMINATE)
            .setLabel(message).setCancellable(cancelable).setAnimationSpeed(2).setDimAmount(0.5f).show()
    }

    fun spinnerProgress(title: String, detail: String, cancelable: Boolean) {
        progressDialog = DialogProgressBars(requireContext())
            .setStyle(DialogProgressBars.Style.SPIN_INDETERMINATE)
            .setLabel(title).setDetailsLabel(detail)
            .setCancellable(cancelable).setAnimationSpeed(2).setDimAmount(0.5f).show()
    }

    /**
     * Reuses an existing dialog and shows it only if hidden; otherwise it builds one with a fixed
     * label.
     */
    protected fun dialogProgress() {
        Handler(Looper.getMainLooper()).post {
            if (progressDialog == null) {
                buildProgress("Please wait..", false)
                if (!progressDialog!!.isShowing) {
                    progressDialog!!.show()
                }
            } else {
                if (!progressDialog!!.isShowing) {
                    progressDialog!!.show()
                }
            }
        }
    }

    /**
     * Does nothing before a dialog is built; the post keeps it ordered after earlier posted shows.
     */
    protected fun dismissProgress() {
        Handler(Looper.getMainLooper()).post {
            if (progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
            }
        }
    }

    protected fun openActivity(activity: Class<*>?) {
        // Returns early when context is null, so a detached fragment launches nothing.
        val opener = Intent(context ?: return, activity)
        opener.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (context != null) {
            context!!.startActivity(opener)
        }
    }

    protected fun showToast(mToastMsg: String?) {
        // Context is read when the posted block runs, not at the call, so it can be null by then
        // if the fragment has detached.
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, mToastMsg, Toast.LENGTH_LONG).show() }
    }

    protected fun getDrawable(id: Int): Drawable? {
        // Resolves theme attributes with the host activity's theme; requireActivity throws when
        // the fragment is not attached.
        return ResourcesCompat.getDrawable(resources, id, requireActivity().theme)
    }

    companion object {
        private val TAG = BaseFragment::class.java.simpleName
    }
}

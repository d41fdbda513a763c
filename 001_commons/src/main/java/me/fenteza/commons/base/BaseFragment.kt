package me.fenteza.commons.base

import android.content.Context
import android.content.Intent
import android.graphics.Color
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
import me.fenteza.loader.progress.LoaderProgress

abstract class BaseFragment : Fragment() {

    companion object {
        /** Tag for the Base Fragment  */
        private val TAG: String = BaseFragment::class.java.simpleName
    }
    private var loaderProgress: LoaderProgress? = null

    /**
     * Abstract methods, which the child class must override
     */
    protected abstract fun getContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?
    ): View?

    protected abstract fun onViewCreated(savedInstance: Bundle?)

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * Creates and returns the view hierarchy associated with the fragment.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The saved state is not passed on to getContentView.
        return getContentView(inflater, container)
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The subclass hook runs after the framework's own handling, with the view already
        // attached.
        onViewCreated(savedInstanceState)
    }

    /**
     * Build global instance for Loading Dialog
     * @param message The message to be shown in dialog
     * @param cancelable for the dialog
     * @param onOutTouchDismiss for the dialog
     */
    private fun buildProgress(message: String = "Please wait", cancelable: Boolean = false, onOutTouchDismiss: Boolean = false) {
        // requireActivity throws if the fragment is not attached, so this only works while it is
        // attached.
        loaderProgress = LoaderProgress.Builder(requireActivity()).direction(100).themeColor(
            Color.WHITE).fadeColor(Color.DKGRAY)
            .text(message)
            .build()
        loaderProgress?.setCancelable(cancelable)
        loaderProgress?.setCanceledOnTouchOutside(onOutTouchDismiss)
    }

    /**
     * Show the dialog always with the text as Please wait..
     */
    protected fun dialogProgress() {
        // Posting to the main looper lets this be called from any thread. The dialog is built once
        // and then reused, and show is skipped while it is visible.
        Handler(Looper.getMainLooper()).post {
            if (loaderProgress == null) {
                buildProgress("Please wait..")
                if (!loaderProgress!!.isShowing) loaderProgress!!.show()
            } else if (!loaderProgress!!.isShowing) loaderProgress!!.show()
        }
    }

    /**
     * Dismiss the already built instance; does nothing when the dialog is not built
     */
    protected fun dismissProgress() {
        Handler(Looper.getMainLooper()).post {
            if (loaderProgress?.isShowing == true) loaderProgress?.dismiss()
        }
    }

    /**
     * Open the given activity in a new task
     * @param activity Class name of the activity
     */
    protected fun openActivity(activity: Class<*>?) {
        val opener = Intent(context ?: return, activity)
        // NEW_TASK is added to every launch.
        opener.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context?.startActivity(opener)
    }

    /**
     * Show toast in the main thread
     * @param mToastMsg Message string for toast
     */
    protected fun showToast(mToastMsg: String?) {
        // The context is read when the runnable runs, not when this is called.
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, mToastMsg, Toast.LENGTH_LONG).show() }
    }

    /**
     * Return Drawable object with out deprecation
     * @param id Drawable Resource ID
     * @return Drawable
     */
    protected fun getDrawable(id: Int): Drawable? {
        // Theme attributes are resolved against the host activity's theme, so the fragment must be
        // attached.
        return ResourcesCompat.getDrawable(resources, id, requireActivity().theme)
    }
}

/*
 * Provides a shared base for fragments. onCreateView delegates to the subclass's getContentView,
 * and the framework's onViewCreated forwards only the saved state to an abstract one-argument
 * overload that serves as the subclass hook. It mirrors the activity helpers for a lazily built
 * progress dialog, posted show and dismiss, launching activities and toasts. The dialog and
 * drawables use requireActivity, which throws while the fragment is detached, whereas openActivity
 * simply returns when there is no context.
 */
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


    /**
     * Called from onCreateView with the framework's inflater and container. Returning null leaves
     * the fragment without a view, and the framework then does not call onViewCreated.
     */
    protected abstract fun getContentView(inflater: LayoutInflater?, container: ViewGroup?): View?
    protected abstract fun onViewCreated(savedInstance: Bundle?)
    private var loaderProgress: LoaderProgress? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return getContentView(inflater, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Calls the one-argument overload, not itself. The view parameter is dropped, so
        // subclasses reach the view through the fragment's view property.
        onViewCreated(savedInstanceState)
    }

    /**
     * To build my progress loader dialog
     *
     * @param message       progress message
     * @param cancelable    isCanceable flag
     * @param onOutTouchDismiss   dismiss dialog on outside dialog touch
     */
    private fun buildProgress(
        message: String = "Please wait",
        cancelable: Boolean = false,
        onOutTouchDismiss: Boolean = false
    ) {
        // This runs inside the block posted by dialogProgress, so the attachment check in
        // requireActivity happens when the post executes, not when dialogProgress is called.
        this.loaderProgress = LoaderProgress.Builder(requireActivity())
            .direction(100)
            .themeColor(Color.WHITE)
            .fadeColor(Color.DKGRAY)
            .text(message)
            .build()
        loaderProgress?.setCancelable(cancelable)
        loaderProgress?.setCanceledOnTouchOutside(onOutTouchDismiss)
    }

    protected fun dialogProgress() {
        // The first posted call builds the dialog, and later calls reuse it as long as
        // loaderProgress stays set.
        Handler(Looper.getMainLooper()).post {
            if (loaderProgress == null) {
                buildProgress("Please wait..")
                if (!loaderProgress!!.isShowing) {
                    loaderProgress!!.show()
                }
            } else if (!loaderProgress!!.isShowing) {
                loaderProgress!!.show()
            }
        }
    }

    protected fun dismissProgress() {
        Handler(Looper.getMainLooper()).post {
            if (loaderProgress?.isShowing == true) {
                loaderProgress?.dismiss()
            }
        }
    }

    protected fun openActivity(activity: Class<*>?) {
        // With a null context the function returns before building the Intent, so nothing is
        // launched.
        val opener = Intent(context ?: return, activity)
        opener.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context?.startActivity(opener)
    }

    protected fun showToast(mToastMsg: String?) {
        // context is read when the post runs, so it reflects attachment at that moment.
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, mToastMsg, Toast.LENGTH_LONG).show() }
    }

    protected fun getDrawable(id: Int): Drawable? {
        // Resolves the drawable against the host activity's theme so that theme attributes apply.
        return ResourcesCompat.getDrawable(
            resources, id, requireActivity().theme
        )
    }

    companion object {
        private val TAG = BaseFragment::class.java.simpleName
    }
}

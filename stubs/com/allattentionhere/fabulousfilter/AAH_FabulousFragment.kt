/*
 * Replacement for the FabulousFilter library's AAH_FabulousFragment
 * (com.allattentionhere.fabulousfilter), which no registry here serves: a material bottom sheet that
 * shows its subclass's content, hides the parent FAB while open and tells the host activity, if it
 * listens, around opening and closing. closeFilter(result) hands the result to the host's Callbacks
 * and closes; dismissed by swiping or Back, the sheet hands on "swiped_down".
 */
package com.allattentionhere.fabulousfilter

import android.content.DialogInterface
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class AAH_FabulousFragment : BottomSheetDialogFragment() {

    interface Callbacks {
        fun onResult(result: Any)
    }

    interface AnimationListener {
        fun onOpenAnimationStart()
        fun onOpenAnimationEnd()
        fun onCloseAnimationStart()
        fun onCloseAnimationEnd()
    }

    private var parentFab: View? = null
    private var resultHandedOn = false

    fun setParentFab(fab: View) {
        parentFab = fab
    }

    override fun onStart() {
        super.onStart()
        resultHandedOn = false
        val listener = activity as? AnimationListener
        // Start and end are reported back to back with no animation, whereas the library animates
        // the sheet open between them.
        listener?.onOpenAnimationStart()
        parentFab?.visibility = View.INVISIBLE
        listener?.onOpenAnimationEnd()
    }

    /** Hands the result to the host activity and closes the sheet. */
    fun closeFilter(result: Any) {
        handOn(result)
        dismiss()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        handOn("swiped_down")
    }

    private fun handOn(result: Any) {
        if (resultHandedOn) return
        resultHandedOn = true
        val listener = activity as? AnimationListener
        listener?.onCloseAnimationStart()
        parentFab?.visibility = View.VISIBLE
        (activity as? Callbacks)?.onResult(result)
        listener?.onCloseAnimationEnd()
    }
}

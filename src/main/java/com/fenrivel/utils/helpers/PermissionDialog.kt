/*
 * Builds a non-cancelable alert from the given captions and shows it through the main looper, so
 * callers on any thread can use it. Each button runs its Runnable, if one is given, when tapped.
 */
package com.fenrivel.utils.helpers

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.app.AlertDialog

/** A plain alert with a positive and an optional negative button, shown on the main thread. */
object PermissionDialog {

    @JvmStatic
    fun show(
        title: String,
        message: String,
        positiveCaption: String,
        positive: Runnable?,
        negativeCaption: String?,
        negative: Runnable?,
        context: Context,
        isFinishing: Boolean,
    ) {
        // The caller passes its activity's finishing state, and a finishing activity gets no
        // dialog.
        if (isFinishing) return
        Handler(Looper.getMainLooper()).post {
            val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveCaption) { _, _ -> positive?.run() }
            // Without a negative caption the dialog has only the positive button, and negative is
            // never run.
            if (negativeCaption != null) {
                builder.setNegativeButton(negativeCaption) { _, _ -> negative?.run() }
            }
            builder.show()
        }
    }
}

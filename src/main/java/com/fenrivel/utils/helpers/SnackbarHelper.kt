package com.fenrivel.utils.helpers

import android.view.View
import com.google.android.material.snackbar.Snackbar

object SnackbarHelper {

    /** Shows [text] until dismissed, with an action button [actionText] in [actionColor]. */
    fun show(view: View, text: String, actionText: String, actionColor: Int, action: View.OnClickListener) {
        // LENGTH_INDEFINITE keeps it shown until the action is tapped or another snackbar replaces
        // it.
        Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE)
            .setAction(actionText, action)
            .setActionTextColor(actionColor)
            .show()
    }
}

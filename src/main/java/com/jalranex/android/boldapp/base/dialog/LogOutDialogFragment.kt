/*
 * Confirmation dialog for logging out: accepting ends the session, records a tracking event and
 * finishes the host activity, while cancel only dismisses the dialog.
 */
package com.jalranex.android.boldapp.base.dialog

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.jalranex.android.boldapp.R
import com.jalranex.android.boldapp.base.util.Tracker
import com.jalranex.android.boldapp.utils.SessionUtils

class LogOutDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The builder needs the host activity, so creating the dialog while detached throws
        // instead of returning a dialog.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setMessage(R.string.do_you_want_to_logout)
                .setPositiveButton(R.string.accept) {
                    _, _ ->
                    SessionUtils.logout(activity)
                    Tracker().trackLogout(activity, "User logout")
                    // Finishing the host closes the screen the dialog was shown over, after the
                    // session has been cleared.
                    activity?.finish()
                }
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
            builder.create()
        }
            ?: throw IllegalStateException("Activity cannot be null")
    }
}

package unnamed

import android.annotation.SuppressLint
import android.content.DialogInterface

/**
 * Lets callers set a dialog's title, cancelable flag and buttons without depending on a platform
 * dialog class; show() returns the shown dialog.
 */
@SuppressLint("SupportAnnotationUsage")
interface DialogBuilder<out D : DialogInterface> {

    fun setTitle(title: CharSequence)

    fun setCancelable(cancelable: Boolean)

    fun setPositiveButton(buttonText: String, onClicked: (DialogInterface) -> Unit)

    fun setPositiveButton(textId: Int, onClicked: (DialogInterface) -> Unit)

    fun setNegativeButton(textId: Int, onClicked: (DialogInterface) -> Unit)

    fun setNeutralButton(buttonText: String, onClicked: (DialogInterface) -> Unit)

    /**
     * Because D is declared out, a DialogBuilder<AlertDialog> can be used wherever a
     * DialogBuilder<DialogInterface> is expected.
     */
    fun show(): D

}

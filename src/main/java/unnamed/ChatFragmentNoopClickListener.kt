/*
 * Provides a dialog click listener that does nothing, so the dialog just closes.
 */
package unnamed

import android.content.DialogInterface

object ChatFragmentNoopClickListener: DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        // Only dismisses the dialog
    }
}
